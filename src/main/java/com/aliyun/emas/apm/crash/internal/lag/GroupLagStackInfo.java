package com.aliyun.emas.apm.crash.internal.lag;

import java.util.List;

/**
 * A group of samples: the frames they share (innermost first), how many samples saw them, and the
 * groups they branch into below them (null when they do not branch).
 */
public class GroupLagStackInfo {
    private int count;
    private StackTraceElement[] sameStackTraceElements;
    private List<GroupLagStackInfo> differentStacks;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public StackTraceElement[] getSameStackTraceElements() {
        return sameStackTraceElements;
    }

    public void setSameStackTraceElements(StackTraceElement[] sameStackTraceElements) {
        this.sameStackTraceElements = sameStackTraceElements;
    }

    public List<GroupLagStackInfo> getDifferentStacks() {
        return differentStacks;
    }

    public void setDifferentStacks(List<GroupLagStackInfo> differentStacks) {
        this.differentStacks = differentStacks;
    }
}
