/*
 * Tree node that pairs a stack frame with a hit count and an optional list of child nodes.
 */
package com.aliyun.emas.apm.crash.lag;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Stack tree node holding a frame, a hit count and optional children.
 */
public final class StackNode {
    public ArrayList<StackNode> children;
    public int count;
    public final StackTraceElement element;

    public StackNode(int count, StackTraceElement stackTraceElement) {
        Intrinsics.checkNotNullParameter(stackTraceElement, "stackTraceElement");
        this.count = count;
        this.element = stackTraceElement;
    }

    public final void addChild(StackNode stackNode) {
        Intrinsics.checkNotNullParameter(stackNode, "node");
        // The child list stays null until the first addChild, so getChildren returns null rather
        // than an empty list for a leaf.
        if (this.children == null) {
            this.children = new ArrayList();
        }
        ArrayList arrayList = this.children;
        Intrinsics.checkNotNull(arrayList);
        arrayList.add(stackNode);
    }

    public final StackTraceElement getElement() {
        return this.element;
    }

    public final ArrayList<StackNode> getChildren() {
        return this.children;
    }

    /**
     * Adds delta with no bounds check: a negative delta lowers the count, and int overflow wraps.
     */
    public final void addCount(int delta) {
        this.count += delta;
    }

    public final int getCount() {
        return this.count;
    }
}
