package com.aliyun.emas.apm.crash.lag;

import kotlininternal.Intrinsics;

import java.util.ArrayList;

/**
 * Stack tree node holding a frame, a hit count and optional children.
 */
public final class StackNode {
    /**
     * Null until the first addChild, so getChildren returns null for a leaf, not an empty list.
     */
    public ArrayList children;
    public int count;
    public final StackTraceElement element;

    /**
     * count is the initial hit count. addCount adds to it without limits, and a negative delta
     * lowers it.
     */
    public StackNode(int count, StackTraceElement stackTraceElement) {
        Intrinsics.p(stackTraceElement, "stackTraceElement");
        this.count = count;
        this.element = stackTraceElement;
    }

    public final void addChild(StackNode stackNode) {
        Intrinsics.p(stackNode, "node");
        if (this.children == null) {
            this.children = new ArrayList();
        }
        ArrayList arrayList = this.children;
        Intrinsics.m(arrayList);
        arrayList.add(stackNode);
    }

    public final StackTraceElement getElement() {
        return this.element;
    }

    public final ArrayList getChildren() {
        return this.children;
    }

    public final void addCount(int delta) {
        this.count += delta;
    }

    public final int getCount() {
        return this.count;
    }
}
