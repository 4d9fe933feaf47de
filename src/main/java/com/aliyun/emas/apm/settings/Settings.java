/*
 * Holds event rules keyed by event id in a concurrent map, so rules can be put and read from
 * different threads.
 */
package com.aliyun.emas.apm.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One set of event rules, by event id.
 */
public class Settings {
    private final Map<String, EventRule> eventRules = new ConcurrentHashMap<>();

    public void putEventRule(@NonNull String eventId, @NonNull EventRule rule) {
        eventRules.put(eventId, rule);
    }

    @Nullable
    public EventRule getEventRule(@NonNull String eventId) {
        return eventRules.get(eventId);
    }

    @NonNull
    public Map<String, EventRule> getEventRules() {
        // This is the live map, not a copy: callers see later puts, and their changes reach this
        // Settings.
        return eventRules;
    }
}
