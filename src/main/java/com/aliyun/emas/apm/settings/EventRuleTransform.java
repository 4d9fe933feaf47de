/*
 * Lets callers supply a per-event conversion from JSON to EventRule; the default ignores its input
 * and returns a new, disabled rule with no rates.
 */
package com.aliyun.emas.apm.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventRuleTransform {

    //json 到 EventRule 的自定义转换
    @NonNull
    default EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        return new EventRule();
    }
}
