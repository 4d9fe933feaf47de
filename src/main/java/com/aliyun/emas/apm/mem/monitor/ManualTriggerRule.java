/*
 * A check that matches on demand: matches ignores the given rule and returns the flag last passed
 * to setTriggered, which starts false, and reason gives a fixed label.
 */
package com.aliyun.emas.apm.mem.monitor;

import kotlin.jvm.internal.Intrinsics;

public final class ManualTriggerRule implements MemProblemCheck {
    private boolean triggered;

    public final void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    @Override
    public boolean matches(AnalysisConfig eventRule) {
        Intrinsics.checkNotNullParameter(eventRule, "eventRule");
        return this.triggered;
    }

    @Override
    public String reason() {
        return "manual trigger mem analysis";
    }
}
