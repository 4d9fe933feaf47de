package com.aliyun.emas.apm.remote.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "tlog" rule, {"enable", "pullMode", "pullInterval" in ms}: pull mode 1 queries for upload
 * tasks every pull interval. As a transform it reads that JSON into a new rule.
 */
public class PullEventRule extends EventRule implements EventRuleTransform {
    private Integer pullMode;
    private long pullInterval;

    public boolean isPullEnabled() {
        return pullMode != null && pullMode == 1;
    }

    public Integer getPullMode() {
        return pullMode;
    }

    public Long getPullInterval() {
        return pullInterval;
    }

    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        PullEventRule rule = new PullEventRule();
        if (object != null) {
            SettingsParser.readRule(rule, object);
            rule.pullMode = object.has("pullMode") ? object.getInt("pullMode") : null;
            rule.pullInterval = object.optLong("pullInterval");
        }
        return rule;
    }
}
