package com.aliyun.emas.apm.mem.monitor;

/**
 * Matches when the Java heap usage share reaches the rule's heapRatio.
 */
public class HeapRatioCheck implements MemProblemCheck {
    @Override
    public boolean matches(AnalysisConfig eventRule) {
        return eventRule.getHeapRatio() > 0
                && MemoryUsageMonitor.getInstance().getUsage().getRatio() >= eventRule.getHeapRatio();
    }

    @Override
    public String reason() {
        return "java heap usage over threshold";
    }
}
