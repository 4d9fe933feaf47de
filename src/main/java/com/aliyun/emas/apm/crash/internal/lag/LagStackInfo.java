package com.aliyun.emas.apm.crash.internal.lag;

/**
 * One main-thread stack sample and how many samples in a row saw it.
 */
public class LagStackInfo {
    private final StackTraceElement[] stack;
    private int count = 1;

    public LagStackInfo(StackTraceElement[] stack) {
        this.stack = stack;
    }

    public StackTraceElement[] getStack() {
        return stack;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }
}
