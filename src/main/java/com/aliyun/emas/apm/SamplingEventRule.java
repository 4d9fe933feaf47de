package com.aliyun.emas.apm;

import com.aliyun.emas.apm.settings.EventRule;

/**
 * An event rule that also gives how often, in milliseconds, its work repeats.
 */
public class SamplingEventRule extends EventRule {
    private long interval;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
