/*
 * Carries one lag from LagPrinter to a CrashAnalysisLagHandler as read-only values. LagPrinter
 * fills the nested Builder inside a task posted to MonitorHandler's handler and calls build(),
 * whose private constructor copies the seven fields the getters expose. The lag handler then
 * receives the result through onLagCaught.
 */
package com.aliyun.emas.apm.crash.internal.lag;

import java.util.List;

/**
 * One lag: the message's wall start time, its cost on the elapsed clock and on the thread's clock
 * (ms), the rule's sample rate and threshold, the sampling interval and the grouped main-thread
 * stacks. The builder also takes the end and the elapsed-realtime bounds, which nothing reads.
 */
public class LagInfo {
    private final long startTime;
    /**
     * LagPrinter sets this to the elapsed-realtime difference across one message; for example,
     * start 1000 and end 3500 give 2500. It is at least the threshold, since only such windows are
     * reported.
     */
    private final long cost;
    /**
     * The difference of SystemClock.currentThreadTimeMillis at the two ends, which counts only
     * time the main thread was running, so it can fall below cost.
     */
    private final long threadCost;
    /**
     * LagPrinter stores the rule's rate here, or 0 when no rule was set.
     */
    private final float sampleRate;
    private final long threshold;
    /**
     * LagPrinter always sets 300 here.
     */
    private final long interval;
    /**
     * Grouped stack trees built from the sampler's stacks. LagPrinter only builds a LagInfo when
     * those stacks are non-empty, so it is non-null there, though the builder leaves it null if
     * never set.
     */
    private final List<GroupLagStackInfo> stacks;

    private LagInfo(Builder builder) {
        startTime = builder.startTime;
        cost = builder.cost;
        threadCost = builder.threadCost;
        sampleRate = builder.sampleRate;
        threshold = builder.threshold;
        interval = builder.interval;
        stacks = builder.stacks;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCost() {
        return cost;
    }

    public long getThreadCost() {
        return threadCost;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public long getThreshold() {
        return threshold;
    }

    public long getInterval() {
        return interval;
    }

    public List<GroupLagStackInfo> getStacks() {
        return stacks;
    }

    public static class Builder {
        private long startTime;
        private long endTime;
        private long startElapsedRealtime;
        private long endElapsedRealtime;
        private long cost;
        private long threadCost;
        private float sampleRate;
        private long threshold;
        private long interval;
        private List<GroupLagStackInfo> stacks;

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setStartElapsedRealtime(long startElapsedRealtime) {
            this.startElapsedRealtime = startElapsedRealtime;
            return this;
        }

        public Builder setEndElapsedRealtime(long endElapsedRealtime) {
            this.endElapsedRealtime = endElapsedRealtime;
            return this;
        }

        public Builder setCost(long cost) {
            this.cost = cost;
            return this;
        }

        public Builder setThreadCost(long threadCost) {
            this.threadCost = threadCost;
            return this;
        }

        public Builder setSampleRate(float sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setThreshold(long threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setStacks(List<GroupLagStackInfo> stacks) {
            this.stacks = stacks;
            return this;
        }

        public LagInfo build() {
            return new LagInfo(this);
        }
    }
}
