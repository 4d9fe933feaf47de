package com.aliyun.emas.apm.mem.monitor;

/**
 * One memory problem that starts a heap dump when the current rule and usage match it.
 */
public interface MemProblemCheck {
    boolean matches(AnalysisConfig eventRule);

    /**
     * Logged when this check matches.
     */
    String reason();
}
