/*
 * Base model of a timed event with a name, a type, start and end times, up to 128 spans and
 * optional global key-value attributes, all serialized by toJson. Spans live in a concurrent map
 * keyed by name and type. Each new span takes the next value of an atomic counter, which toJson
 * uses to emit spans in the order they were started. Subclasses add metrics and attribute objects
 * by overriding four getters that return null here, and toJson omits any that stay null.
 */
package com.aliyun.emas.apm.session;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.SpanKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract class Event {
    /**
     * Default type for events and spans; builtin spans record no thread names and keep their first
     * end time.
     */
    public static final String TYPE_BUILTIN = "builtin";

    private final String name;
    private final String type;
    /**
     * Incremented before use, so the first span gets index 1; indexes are not reused after
     * removeSpan.
     */
    private final AtomicInteger spanIndex = new AtomicInteger(0);
    /**
     * Each lookup builds a fresh SpanKey from name and type, so finding a span depends on SpanKey
     * comparing by value.
     */
    private final Map<SpanKey, Span> subtraces;
    private long startTime;
    private long endTime;
    private List<CustomKeyValue> globalAttributes;

    public Event(@NotNull String name) {
        this(name, TYPE_BUILTIN);
    }

    public Event(@NotNull String name, @NotNull String type) {
        this.name = name;
        this.type = type;
        this.subtraces = new ConcurrentHashMap<>();
    }

    public void endSpan(@NotNull String name, long endTimeMillis) {
        endSpan(name, TYPE_BUILTIN, endTimeMillis);
    }

    /**
     * A missing span is ignored. A non-builtin span takes every end call, overwriting its time and
     * thread, while a builtin span keeps its first non-zero end time. For example, ending a
     * builtin span at 100 then 200 leaves 100, while a custom span ends at 200.
     */
    public void endSpan(@NotNull String name, @NotNull String type, long endTimeMillis) {
        Span span = findSpan(name, type);
        if (span != null) {
            if (!TextUtils.equals(type, TYPE_BUILTIN)) {
                span.endTime = endTimeMillis;
                span.endThread = Thread.currentThread().getName();
            } else {
                // builtin spans keep the first end time
                if (span.endTime == 0) {
                    span.endTime = endTimeMillis;
                }
            }
        }
    }

    public Span findSpan(String name, String type) {
        SpanKey key = new SpanKey(name, type);
        return subtraces.get(key);
    }

    public long getEndTime() {
        return endTime;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void removeSpan(String name, String type) {
        SpanKey key = new SpanKey(name, type);
        subtraces.remove(key);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Null or empty clears the attributes. Otherwise each non-null entry is copied into a new
     * CustomKeyValue in a new list, so later adding to or removing from the caller's list has no
     * effect. A list of only nulls becomes empty, which toJson skips.
     */
    public void setGlobalAttributes(@Nullable List<CustomKeyValue> globalAttributes) {
        if (globalAttributes == null || globalAttributes.isEmpty()) {
            this.globalAttributes = null;
            return;
        }
        List<CustomKeyValue> list = new ArrayList<>(globalAttributes.size());
        for (CustomKeyValue keyValue : globalAttributes) {
            if (keyValue == null) {
                continue;
            }
            list.add(new CustomKeyValue(keyValue.getKey(), keyValue.getValue()));
        }
        this.globalAttributes = list;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void startSpan(@NotNull String name, long startTimeMillis) {
        startSpan(name, TYPE_BUILTIN, startTimeMillis);
    }

    /**
     * Starting a span that already exists keeps its original start time. The 128 check runs before
     * the counter is incremented, so a rejected span uses up no index.
     */
    public void startSpan(@NotNull String name, @NotNull String type, long startTimeMillis) {
        Span entity = findSpan(name, type);
        if (entity != null) {
            return;
        }

        int capacity = subtraces.size();
        if (capacity >= 128) {
            return; // 如果spans长度超过128，则直接忽略新的span
        }

        Span subTrace = new Span();
        subTrace.index = spanIndex.incrementAndGet();
        subTrace.name = name;
        subTrace.type = type;
        subTrace.startTime = startTimeMillis;
        if (!TextUtils.equals(type, TYPE_BUILTIN)) {
            subTrace.startThread = Thread.currentThread().getName();
        }

        SpanKey key = new SpanKey(name, type);
        subtraces.put(key, subTrace);
    }

    /**
     * Hooks for subclasses; returning null leaves the matching key out of toJson.
     */
    @Nullable
    public JSONObject getAttributes() throws JSONException {
        return null;
    }

    @Nullable
    public JSONObject getCustomAttributes() throws JSONException {
        return null;
    }

    @Nullable
    public JSONObject getCustomMetrics() throws JSONException {
        return null;
    }

    @Nullable
    public JSONObject getMetrics() throws JSONException {
        return null;
    }

    /**
     * Spans are copied from the map and sorted by index, so output order follows start order, not
     * map order. A span gets an attributes object only when a thread name was recorded, which
     * happens only for non-builtin types. Global attributes with a repeated key keep the last
     * value.
     */
    @NotNull
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("type", type);
        jsonObject.put("startTime", startTime);
        jsonObject.put("endTime", endTime);

        JSONObject metrics = getMetrics();
        if (metrics != null) {
            jsonObject.put("metrics", metrics);
        }

        JSONObject attributes = getAttributes();
        if (attributes != null) {
            jsonObject.put("attributes", attributes);
        }

        JSONObject customMetrics = getCustomMetrics();
        if (customMetrics != null) {
            jsonObject.put("customMetrics", customMetrics);
        }

        JSONObject customAttributes = getCustomAttributes();
        if (customAttributes != null) {
            jsonObject.put("customAttributes", customAttributes);
        }

        if (subtraces != null && !subtraces.isEmpty()) {
            List<Span> list = new ArrayList<>(subtraces.values());
            Collections.sort(list, (o1, o2) -> Long.compare(o1.index, o2.index));
            JSONArray subtraceArray = new JSONArray();
            for (Span entity : list) {
                JSONObject subtraceJSONObject = new JSONObject();
                subtraceJSONObject.put("name", entity.name);
                subtraceJSONObject.put("type", entity.type);
                subtraceJSONObject.put("startTime", entity.startTime);
                subtraceJSONObject.put("endTime", entity.endTime);
                JSONObject subtraceAttributes = new JSONObject();
                if (!TextUtils.isEmpty(entity.startThread)) {
                    subtraceAttributes.put("startThread", entity.startThread);
                }
                if (!TextUtils.isEmpty(entity.endThread)) {
                    subtraceAttributes.put("endThread", entity.endThread);
                }
                if (subtraceAttributes.length() > 0) {
                    subtraceJSONObject.put("attributes", subtraceAttributes);
                }
                subtraceArray.put(subtraceJSONObject);
            }
            jsonObject.put("subtraces", subtraceArray);
        }

        if (globalAttributes != null && !globalAttributes.isEmpty()) {
            JSONObject globalJson = new JSONObject();
            for (CustomKeyValue keyValue : globalAttributes) {
                globalJson.put(keyValue.getKey(), keyValue.getValue());
            }
            jsonObject.put("globalAttributes", globalJson);
        }

        return jsonObject;
    }
}
