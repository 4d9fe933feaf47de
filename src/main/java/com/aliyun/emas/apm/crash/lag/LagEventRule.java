/*
 * Lag-specific event rule that adds a threshold value, 2000 unless set, to the base EventRule and
 * decides from the base switch and sample rate whether lag monitoring is on.
 */
package com.aliyun.emas.apm.crash.lag;

import com.aliyun.emas.apm.settings.EventRule;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lag 配置，提供采样阈值与开关的读取能力。
 */
public final class LagEventRule extends EventRule {
    public static final LagRuleCompanion companion = new LagRuleCompanion(null);
    public long thresholdMillis;

    public LagEventRule() {
        this.thresholdMillis = 2000L;
    }

    public final long getThresholdMillis() {
        return this.thresholdMillis;
    }

    public final void setThresholdMillis(long thresholdMillis) {
        this.thresholdMillis = thresholdMillis;
    }

    /**
     * 是否启用卡顿监控：依赖基础开关与采样率。
     */
    public final boolean isLagEnabled() {
        if (isEnable()) {
            Number sampleRate = getSampleRate();
            Intrinsics.checkNotNullExpressionValue(sampleRate, "sampleRate");
            // True only when the base switch is on and the sample rate is strictly positive. A
            // rate of 0 keeps monitoring off even with the switch on, while 0.01 turns it on.
            if (sampleRate.doubleValue() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kotlin 伴生对象，无成员。
     */
    public static final class LagRuleCompanion {
        public LagRuleCompanion() {
        }

        public LagRuleCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
