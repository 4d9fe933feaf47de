package com.aliyun.emas.apm.crash.internal.lag;

/**
 * Watches the main thread for messages that run past the lag rule's threshold.
 */
public interface CrashAnalysisLagComponent {
    void setLagHandler(CrashAnalysisLagHandler handler);
}
