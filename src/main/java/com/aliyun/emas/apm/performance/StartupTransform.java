/*
 * Builds the "startup" EventRule from its JSON.
 */
package com.aliyun.emas.apm.performance;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "startup" rule, {"enable", "sampleRate"}, that decides whether a launch is reported.
 */
public class StartupTransform implements EventRuleTransform {
    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        EventRule rule = new EventRule();
        // A null object gives a new rule with its defaults. Otherwise readRule fills the rule, and
        // whatever readRule returns is the result.
        return object == null ? rule : SettingsParser.readRule(rule, object);
    }
}
