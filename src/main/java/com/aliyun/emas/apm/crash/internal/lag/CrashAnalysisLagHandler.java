package com.aliyun.emas.apm.crash.internal.lag;

/**
 * Called on the lag monitor's worker thread for each lag in the sample.
 */
public interface CrashAnalysisLagHandler {
    void onLagCaught(LagInfo lagInfo);
}
