package com.aliyun.emas.apm.mem.monitor;

/**
 * Matches when the Java heap usage share rose by the rule's heapGrowth or more since the check
 * before.
 */
public class HeapGrowthCheck implements MemProblemCheck {
    @Override
    public boolean matches(AnalysisConfig eventRule) {
        MemoryUsageMonitor monitor = MemoryUsageMonitor.getInstance();
        return eventRule.getHeapGrowth() > 0 && monitor.getPrevious() != null
                && monitor.getUsage().getRatio() - monitor.getPrevious().getRatio() >= eventRule.getHeapGrowth();
    }

    @Override
    public String reason() {
        return "java heap grows fast";
    }
}
