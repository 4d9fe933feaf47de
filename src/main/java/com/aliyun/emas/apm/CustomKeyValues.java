package com.aliyun.emas.apm;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.events.Event;
import com.aliyun.emas.apm.events.EventHandler;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The custom keys set through Apm.setCustomKey. Each change is published as a CustomKeyValue
 * event to the handlers subscribed to that type.
 */
public class CustomKeyValues implements CustomKeyValueProvider, Subscriber {
    private static final CustomKeyValues instance = new CustomKeyValues();

    private final Map<String, CustomKeyValue> keyValues = new LinkedHashMap<>();
    private final List<EventHandler<? super CustomKeyValue>> handlers = new CopyOnWriteArrayList<>();

    public static CustomKeyValues getInstance() {
        return instance;
    }

    /**
     * A key set again keeps its place and its CustomKeyValue, whose value changes.
     */
    public void setCustomKey(@NonNull String key, @NonNull String value) {
        CustomKeyValue keyValue;
        synchronized (keyValues) {
            keyValue = keyValues.get(key);
            if (keyValue == null) {
                keyValue = new CustomKeyValue(key, value);
                keyValues.put(key, keyValue);
            } else {
                keyValue.setValue(value);
            }
        }
        Event<CustomKeyValue> event = new Event<>(keyValue);
        for (EventHandler<? super CustomKeyValue> handler : handlers) {
            handler.handle(event);
        }
    }

    @NonNull
    @Override
    public List<CustomKeyValue> getCachedCustomKeyValues() {
        synchronized (keyValues) {
            return new ArrayList<>(keyValues.values());
        }
    }

    /**
     * Only CustomKeyValue events are published here; handlers for other types hear nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> void subscribe(@NonNull Class<T> type, @NonNull EventHandler<? super T> handler) {
        if (type == CustomKeyValue.class) {
            handlers.add((EventHandler<? super CustomKeyValue>) handler);
        }
    }
}
