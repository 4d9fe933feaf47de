/*
 * Turns one event's JSON settings into a SamplingEventRule: SettingsParser fills in the shared
 * rule fields, and the interval is set here.
 */
package com.aliyun.emas.apm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"enable", "sampleRate", "interval"} into a SamplingEventRule; a missing interval is 0.
 */
public class DefaultEventRuleTransform implements EventRuleTransform {
    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        SamplingEventRule rule = new SamplingEventRule();
        // A null object yields a rule left at its defaults rather than an exception.
        if (object != null) {
            SettingsParser.readRule(rule, object);
            rule.setInterval(object.optLong("interval"));
        }
        return rule;
    }
}
