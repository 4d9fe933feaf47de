package com.aliyun.emas.apm.mem.monitor;

import fl.Intrinsics;

/**
 * Fires only while setTriggered(true) is in effect. eventRule never changes the result.
 */
public final class ManualTriggerRule implements TriggerRule {
    private boolean triggered;

    public final void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    @Override
    public boolean shouldTrigger(AnalysisConfig eventRule) {
        Intrinsics.p(eventRule, "eventRule");
        return this.triggered;
    }

    @Override
    public String getName() {
        return "manual trigger mem analysis";
    }
}
