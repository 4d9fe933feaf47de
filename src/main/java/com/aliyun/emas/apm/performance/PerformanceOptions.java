package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.ApmProductOptions;

/**
 * The performance product's options, handed in through ApmOptions.Builder.addProductOptions.
 */
public class PerformanceOptions extends ApmProductOptions {
    private boolean customLaunchEnd;

    /**
     * When set, the cold launch ends only at LaunchAnalysis.reportLaunchEnd, not when the first
     * activity has resumed.
     */
    public PerformanceOptions setCustomLaunchEnd(boolean customLaunchEnd) {
        this.customLaunchEnd = customLaunchEnd;
        return this;
    }

    public boolean isCustomLaunchEnd() {
        return customLaunchEnd;
    }
}
