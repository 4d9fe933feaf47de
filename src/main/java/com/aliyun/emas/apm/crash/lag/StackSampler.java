/*
 * Samples the main thread's stack on the shared monitor thread every 300 ms while running, keeping
 * a history capped at 100 entries. start sets the running flag, queues a clear of the history and
 * schedules the first sample. stop clears the flag and removes the pending run. A stack identical
 * to the last entry bumps that entry's count instead of being appended. The list is guarded by its
 * own monitor, and getStacks hands out a copy.
 */
package com.aliyun.emas.apm.crash.lag;

import android.os.Looper;

import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 后台定时抓取主线程堆栈，供卡顿分析使用。
 */
public final class StackSampler {
    public static final StackSamplerCompanion companion = new StackSamplerCompanion(null);
    public final int maxStacks;
    /**
     * Shared between the thread that calls start and stop and the monitor thread that runs
     * sampleTask.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ArrayList<LagStackInfo> stacks;
    public final Runnable sampleTask;

    public StackSampler() {
        this.maxStacks = 100;
        this.stacks = new ArrayList();
        this.sampleTask = new Runnable() {
            /**
             * 定时采样任务：调用 captureStack，并根据运行状态决定是否继续调度。
             */
            @Override
            public void run() {
                captureStackOf(StackSampler.this);
                // Reposts only while running. A run already executing when stop clears the flag
                // does not schedule another. If stop and start both came while this run executed,
                // the task that start queued is removed, so one sampling chain remains.
                if (getRunning(StackSampler.this).get()) {
                    MonitorHandler.companion.getHandler().removeCallbacks(this);
                    MonitorHandler.companion.getHandler().postDelayed(this, 300L);
                }
            }
        };
    }

    public static final void captureStackOf(StackSampler stackSampler) {
        stackSampler.captureStack();
    }

    public static final AtomicBoolean getRunning(StackSampler stackSampler) {
        return stackSampler.running;
    }

    /**
     * 开始采样，并在工作线程上清空堆栈缓存。
     */
    public final void start() {
        if (this.running.get()) {
            return;
        }
        this.running.set(true);
        // Drops any sample run still queued before scheduling a new one, so a restart leaves a
        // single sampling chain.
        MonitorHandler.companion.getHandler().removeCallbacks(this.sampleTask);
        // The clear is posted rather than done inline, so it runs on the monitor thread ahead of
        // the first sample, which waits 300 ms.
        MonitorHandler.companion.getHandler().post(() -> clearStacks(this));
        MonitorHandler.companion.getHandler().postDelayed(this.sampleTask, 300L);
    }

    /**
     * 停止采样并移除待执行的采样任务。
     */
    public final void stop() {
        if (!this.running.get()) {
            return;
        }
        this.running.set(false);
        MonitorHandler.companion.getHandler().removeCallbacks(this.sampleTask);
    }

    /**
     * 抓取当前主线程的堆栈信息并更新缓存。
     */
    public final void captureStack() {
        LagStackInfo info = new LagStackInfo(Looper.getMainLooper().getThread().getStackTrace());
        synchronized (this.stacks) {
            // At 100 entries the oldest is removed before the comparison. If the new stack then
            // merges into the last entry, the list is left at 99.
            if (this.stacks.size() == this.maxStacks) {
                this.stacks.remove(0);
            }
            if (!this.stacks.isEmpty()) {
                LagStackInfo lagStackInfo = this.stacks.get(CollectionsKt.getLastIndex(this.stacks));
                Intrinsics.checkNotNullExpressionValue(lagStackInfo, "stacks[stacks.lastIndex]");
                // Only the latest entry is compared. The sequence A, B, A gives three entries,
                // while A, A, B gives two, with the first incremented once.
                if (!isSameStack(info, lagStackInfo)) {
                    this.stacks.add(info);
                } else {
                    lagStackInfo.incrementCount();
                }
            } else {
                this.stacks.add(info);
            }
        }
    }

    public final List<LagStackInfo> getStacks() {
        ArrayList arrayList;
        synchronized (this.stacks) {
            // The list is copied under the lock so callers can iterate while sampling goes on. The
            // LagStackInfo objects inside are the same references, not copies.
            arrayList = new ArrayList(this.stacks);
        }
        return arrayList;
    }

    public static final void clearStacks(StackSampler stackSampler) {
        Intrinsics.checkNotNullParameter(stackSampler, "this$0");
        synchronized (stackSampler.stacks) {
            stackSampler.stacks.clear();
        }
    }

    /**
     * 判断两段堆栈信息是否代表同一执行路径，用于去重。
     */
    public final boolean isSameStack(LagStackInfo info, LagStackInfo other) {
        StackTraceElement[] stack = info.getStack();
        StackTraceElement[] otherStack = other.getStack();
        // Stacks match only with equal length and equal frames in the same order; two empty stacks
        // match.
        if (stack.length != otherStack.length) {
            return false;
        }
        int length = stack.length;
        for (int i = 0; i < length; i++) {
            if (!stack[i].equals(otherStack[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Kotlin companion object without members.
     */
    public static final class StackSamplerCompanion {
        public StackSamplerCompanion() {
        }

        public StackSamplerCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
