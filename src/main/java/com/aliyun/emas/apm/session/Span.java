package com.aliyun.emas.apm.session;

/**
 * One span of an event, filled in by Event as the span starts and ends.
 */
public class Span {
    int index;
    String name;
    String type;
    long startTime;
    long endTime;
    String startThread;
    String endThread;
}
