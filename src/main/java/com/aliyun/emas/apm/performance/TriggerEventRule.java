package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.settings.EventRule;

/**
 * An event rule that also gives how often, in milliseconds, its session is closed and reported.
 */
public class TriggerEventRule extends EventRule {
    private long triggerInterval;

    public long getTriggerInterval() {
        return triggerInterval;
    }

    public void setTriggerInterval(long triggerInterval) {
        this.triggerInterval = triggerInterval;
    }
}
