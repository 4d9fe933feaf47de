package com.aliyun.emas.apm.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the settings JSON, {eventId: rule, ...}, into Settings. A rule goes through the transform
 * registered for its event id; without one it is read as {"enable", "sampleRate"}.
 */
public final class SettingsParser {
    private static final Map<String, EventRuleTransform> transforms = new ConcurrentHashMap<>();

    private SettingsParser() {
    }

    public static void registerTransform(@NonNull String eventId, @NonNull EventRuleTransform transform) {
        transforms.put(eventId, transform);
    }

    /**
     * Null for null JSON.
     */
    @Nullable
    public static Settings parse(@Nullable JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Settings settings = new Settings();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String eventId = keys.next();
            JSONObject object = json.getJSONObject(eventId);
            EventRuleTransform transform = transforms.get(eventId);
            EventRule rule = transform != null ? transform.transformRule(object) : readRule(new EventRule(), object);
            rule.setEventId(eventId);
            settings.putEventRule(eventId, rule);
        }
        return settings;
    }

    /**
     * Fills the rule's switch and sample rate; a missing sample rate stays unset.
     */
    @NonNull
    public static <T extends EventRule> T readRule(@NonNull T rule, @NonNull JSONObject object) throws JSONException {
        rule.setEnable(object.optBoolean("enable"));
        if (object.has("sampleRate")) {
            rule.setSampleRate(object.getDouble("sampleRate"));
        }
        return rule;
    }
}
