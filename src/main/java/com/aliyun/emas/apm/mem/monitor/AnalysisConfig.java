package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.settings.EventRule;

/**
 * The mem_leak rule: the thresholds of the memory problem checks (a check whose threshold is not
 * above 0 never matches), the Java heap usage above which a dump is not analysed, and the size
 * from which the analysis reports an object.
 */
public class AnalysisConfig extends EventRule {
    float maxMemUsage;
    float heapRatio;
    float heapGrowth;
    float foregroundRatio;
    float startupRatio;
    int largeObjectSize;

    public float getMaxMemUsage() {
        return maxMemUsage;
    }

    /**
     * Java heap usage, as a share of the maximum heap, that is a problem at any time.
     */
    public float getHeapRatio() {
        return heapRatio;
    }

    /**
     * Rise of the Java heap usage share between two checks that is a problem.
     */
    public float getHeapGrowth() {
        return heapGrowth;
    }

    /**
     * Java heap usage share that is a problem while the app is in the foreground.
     */
    public float getForegroundRatio() {
        return foregroundRatio;
    }

    /**
     * Java heap usage share that is a problem in the first minute of the process.
     */
    public float getStartupRatio() {
        return startupRatio;
    }

    /**
     * Bytes from which an object is reported as large; 0 for the detector's default.
     */
    public int getLargeObjectSize() {
        return largeObjectSize;
    }
}
