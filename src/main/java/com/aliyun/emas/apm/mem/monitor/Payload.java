/*
 * Bundles the leaks found in one analysis run with its type, start time and event type, with
 * equality over all four fields. Its serializer emits type, startAt and a leaks array built by
 * calling JavaLeak's serializer for each element; eventType is not among the emitted keys. type,
 * leaks and eventType are checked non-null on construction, so hashCode hashes them without null
 * guards.
 */
package com.aliyun.emas.apm.mem.monitor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Payload {
    public static final PayloadSerializer Companion = new PayloadSerializer(null);
    private String type;
    private long startAt;
    private List leaks;
    private final String eventType;

    public Payload(String type, long startAt, List leaks, String eventType) {
        super();
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(leaks, "leaks");
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        this.type = type;
        this.startAt = startAt;
        this.leaks = leaks;
        this.eventType = eventType;
    }

    public final String getEventType() {
        return this.eventType;
    }

    public final List getLeaks() {
        return this.leaks;
    }

    public final long getStartAt() {
        return this.startAt;
    }

    public final String getType() {
        return this.type;
    }

    // Default-argument constructor: bit 2 of the mask replaces the leaks with an empty list.
    public Payload(String type, long startAt, List leaks, String eventType, int mask, DefaultConstructorMarker marker) {
        // Only bit 4 is read: a mask of 4 or 6 substitutes a new empty ArrayList for leaks, while
        // a mask of 0 or 2 keeps the list passed in.
        this(type, startAt, (mask & 4) != 0 ? new ArrayList() : leaks, eventType);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Payload)) {
            return false;
        } else {
            Payload payload = (Payload)other;
            if (!Intrinsics.areEqual(this.type, payload.type)) {
                return false;
            } else if (this.startAt != payload.startAt) {
                return false;
            } else if (!Intrinsics.areEqual(this.leaks, payload.leaks)) {
                return false;
            } else if (!Intrinsics.areEqual(this.eventType, payload.eventType)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int typeHash = this.type.hashCode();
        // Long.hashCode combines the two 32-bit halves of startAt by XOR, so the value fits the
        // int fold below.
        int startAtHash = Long.hashCode(this.startAt);
        int leaksHash = this.leaks.hashCode();
        int eventTypeHash = this.eventType.hashCode();
        return ((typeHash * 31 + startAtHash) * 31 + leaksHash) * 31 + eventTypeHash;
    }

    @Override
    public String toString() {
        return "Payload(type=" + type + ", startAt=" + startAt + ", leaks=" + leaks + ", eventType=" + eventType + ")";
    }

    public static final class PayloadSerializer {
        private PayloadSerializer() {
        }

        public final JSONObject toJson(Payload payload) {
            Intrinsics.checkNotNullParameter(payload, "payload");
            JSONObject json = new JSONObject();

            try {
                json.put("type", payload.getType());
                json.put("startAt", payload.getStartAt());
                JSONArray leakArray = new JSONArray();
                // Elements are cast to JavaLeak, so the leaks list must hold only that type.
                Iterator iterator = payload.getLeaks().iterator();

                while (iterator.hasNext()) {
                    JavaLeak leak = (JavaLeak)iterator.next();
                    JSONObject leakJson = JavaLeak.Companion.toJson(leak);
                    // Leaks whose serialization failed come back null and are skipped, so three
                    // leaks with one failure give an array of two entries.
                    if (leakJson != null) {
                        leakArray.put(leakJson);
                    }
                }

                json.put("leaks", leakArray);
                return json;
            } catch (JSONException e) {
                // A JSONException anywhere discards the whole payload object and returns null, so
                // callers must handle that null.
                return null;
            }
        }

        public PayloadSerializer(DefaultConstructorMarker marker) {
            this();
        }
    }
}
