package com.aliyun.emas.apm.crash.lag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "lag" rule, {"enable", "sampleRate", "threshold" in ms}, into a LagEventRule; without
 * a threshold the rule keeps its default.
 */
public class LagRuleTransform implements EventRuleTransform {
    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        LagEventRule rule = new LagEventRule();
        if (object != null) {
            SettingsParser.readRule(rule, object);
            rule.setThresholdMillis(object.optLong("threshold", rule.getThresholdMillis()));
        }
        return rule;
    }
}
