package com.aliyun.emas.apm.performance;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "page" rule, {"enable", "sampleRate", "interval"}, into a TriggerEventRule; a missing
 * interval is 0, which closes the page session on the app's switches only.
 */
public class PageTransform implements EventRuleTransform {
    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        TriggerEventRule rule = new TriggerEventRule();
        if (object != null) {
            SettingsParser.readRule(rule, object);
            rule.setTriggerInterval(object.optLong("interval"));
        }
        return rule;
    }
}
