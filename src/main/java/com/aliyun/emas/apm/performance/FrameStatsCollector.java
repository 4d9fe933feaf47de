/*
 * Counts slow frames for one activity at a time using the androidx FrameMetricsAggregator.
 * startMonitoring attaches the activity, snapshot reads the accumulated histogram of total frame
 * durations, and stopMonitoring detaches and clears it. FrameStats.subtract turns two snapshots
 * into the counts for the interval between them.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.util.SparseIntArray;

import androidx.core.app.FrameMetricsAggregator;

public class FrameStatsCollector {
    private final FrameMetricsAggregator metricsCollector = new FrameMetricsAggregator();
    private boolean started = false;

    public boolean isSupported() {
        return true;
    }

    public void startMonitoring(Activity activity) {
        // Only one activity is tracked, so a second start while one is attached is ignored, even
        // for a different activity.
        if (!isSupported() || started) {
            return;
        }
        try {
            metricsCollector.add(activity);
            started = true;
        } catch (RuntimeException e) {
            // If attaching throws, started stays false, so snapshot returns null and
            // stopMonitoring does nothing.
            started = false;
        }
    }

    public void stopMonitoring(Activity activity) {
        if (!started) {
            return;
        }
        try {
            metricsCollector.remove(activity);
        } catch (RuntimeException ignore) {
        }
        // The reset runs even when remove failed, so the next startMonitoring begins with empty
        // counts.
        metricsCollector.reset();
        started = false;
    }

    public FrameStats snapshot() {
        if (!started) {
            return null;
        }
        SparseIntArray[] metrics = metricsCollector.getMetrics();
        if (metrics == null || metrics.length <= 0) {
            return null;
        }
        // Index 0 holds the aggregator's total frame duration array, whose keys are durations in
        // milliseconds and whose values are frame counts.
        SparseIntArray array = metrics[0];
        if (array == null) {
            return null;
        }

        int jank = 0;
        int slowJank = 0;
        int frozenJank = 0;
        for (int i = 0; i < array.size(); i++) {
            int key = array.keyAt(i);
            int value = array.valueAt(i);
            // The bands overlap: a 40 ms frame adds to jank and slowJank but not to frozenJank,
            // while an 800 ms frame adds to all three.
            if (key > FrameMetrics.ONE_FRAME_MILLIS) {
                jank += value;
            }
            if (key > FrameMetrics.SLOW_FRAME_MILLIS) {
                slowJank += value;
            }
            if (key > FrameMetrics.FROZEN_FRAME_MILLIS) {
                frozenJank += value;
            }
        }

        return new FrameStats(jank, slowJank, frozenJank);
    }

    private static class FrameMetrics {
        private static final int ONE_FRAME_MILLIS = 16;
        private static final int SLOW_FRAME_MILLIS = 33;
        private static final int FROZEN_FRAME_MILLIS = 700;
    }

    public static class FrameStats {
        public final int janky;
        public final int severeJanky;
        public final int frozen;

        public FrameStats(int janky, int severeJanky, int frozen) {
            // Counts are clamped at zero, so subtracting a larger earlier snapshot, for example
            // one taken before a reset, yields 0 instead of a negative number.
            this.janky = Math.max(0, janky);
            this.severeJanky = Math.max(0, severeJanky);
            this.frozen = Math.max(0, frozen);
        }

        public FrameStats subtract(FrameStats snapshot) {
            if (snapshot == null) {
                return this;
            }
            return new FrameStats(this.janky - snapshot.janky,
                    this.severeJanky - snapshot.severeJanky,
                    this.frozen - snapshot.frozen);
        }
    }
}
