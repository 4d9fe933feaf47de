/*
 * Value key that pairs a span name with a type, so equal pairs find the same map entry.
 */
package com.aliyun.emas.apm;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * The key of an event's span: its name and type together.
 */
public final class SpanKey {
    private final String name;
    private final String type;

    public SpanKey(@NonNull String name, @NonNull String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Both parts compare by content, and hashCode mixes the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SpanKey && name.equals(((SpanKey) o).name) && type.equals(((SpanKey) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
