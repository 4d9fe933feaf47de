/*
 * Key for component lookup: a class plus an optional qualifier annotation, both compared by
 * identity.
 */
package com.aliyun.emas.apm.components;

import androidx.annotation.NonNull;

import java.lang.annotation.Annotation;

/**
 * A component type, with the annotation that tells one of its kind from another (or none).
 */
public final class Qualified<T> {
    private final Class<? extends Annotation> qualifier;
    private final Class<T> type;

    private Qualified(Class<? extends Annotation> qualifier, Class<T> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    @NonNull
    public static <T> Qualified<T> qualified(@NonNull Class<? extends Annotation> qualifier, @NonNull Class<T> type) {
        return new Qualified<>(qualifier, type);
    }

    @NonNull
    public static <T> Qualified<T> unqualified(@NonNull Class<T> type) {
        return new Qualified<>(null, type);
    }

    @Override
    public boolean equals(Object o) {
        // Class objects compare by reference, so a null qualifier matches only another unqualified
        // key.
        return o instanceof Qualified && type == ((Qualified<?>) o).type && qualifier == ((Qualified<?>) o).qualifier;
    }

    @Override
    public int hashCode() {
        // Unqualified keys add 0, so their hash is just the class's hash.
        return type.hashCode() * 31 + (qualifier == null ? 0 : qualifier.hashCode());
    }

    @Override
    public String toString() {
        // E.g. a Background-qualified Executor prints as
        // "@com.aliyun.emas.apm.annotations.concurrent.Background java.util.concurrent.Executor".
        return qualifier == null ? type.getName() : "@" + qualifier.getName() + " " + type.getName();
    }
}
