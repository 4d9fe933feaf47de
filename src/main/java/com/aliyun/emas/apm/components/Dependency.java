package com.aliyun.emas.apm.components;

import androidx.annotation.NonNull;

/**
 * What a component needs from the container: one required component, or the set of all
 * components contributed to a type (which may be empty).
 */
public final class Dependency {
    final Qualified<?> type;
    final boolean set;

    private Dependency(Qualified<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    @NonNull
    public static Dependency required(@NonNull Class<?> type) {
        return new Dependency(Qualified.unqualified(type), false);
    }

    @NonNull
    public static Dependency required(@NonNull Qualified<?> type) {
        return new Dependency(type, false);
    }

    @NonNull
    public static Dependency setOf(@NonNull Class<?> type) {
        return new Dependency(Qualified.unqualified(type), true);
    }
}
