/*
 * Holds one event's sampling configuration: its id, whether it is enabled, and both an explicit
 * sample rate and a default sample rate.
 */
package com.aliyun.emas.apm.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 *  事件采样的一些配置规则
 *
 */
public class EventRule {

    private Double sampleRate;//采样率

    private Double defaultSampleRate;//默认的采样率

    private boolean enabled;//是否打开

    private String eventId;//eventId

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
    public @NonNull String getEventId() {
        return this.eventId;
    }


    /**
     * Prefers the explicit rate, then the default, then 0.0. For example, a rule with only a
     * default of 0.5 returns 0.5, and a rule with neither rate returns 0.0.
     */
    public @NonNull Double getSampleRate() {
        if(sampleRate != null) {
            return sampleRate;
        }
        if(defaultSampleRate != null) {
            return defaultSampleRate;
        }

        return 0D;
    }

    public boolean isEnable() {
        return enabled;
    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
    }

    public void setSampleRate(@Nullable Double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setDefaultSampleRate(Double defaultSampleRate) {
        this.defaultSampleRate = defaultSampleRate;
    }

}
