/*
 * Describes one component for ComponentRuntime: the qualified type it answers, an optional name,
 * the dependencies checked at start, the factory that makes its value, and whether it is eager or
 * goes into a set. Builder collects these for computed values. The of and intoSet methods wrap a
 * ready value in a factory that ignores the container and returns that value. The runtime reads
 * the package-private fields directly.
 */
package com.aliyun.emas.apm.components;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * How to make one value of a type: its dependencies and its factory. A set component adds its
 * value to the set of its type instead of providing the type.
 */
public final class Component<T> {
    final Qualified<T> type;
    final String name;
    final List<Dependency> dependencies;
    final ComponentFactory<T> factory;
    /**
     * Read by ComponentRuntime.initializeEagerComponents to make the value at start.
     */
    final boolean eager;
    /**
     * When true, the runtime files this component under its set lists, so several components may
     * share one type.
     */
    final boolean intoSet;

    private Component(Qualified<T> type, String name, List<Dependency> dependencies,
                      ComponentFactory<T> factory, boolean eager, boolean intoSet) {
        this.type = type;
        this.name = name;
        this.dependencies = dependencies;
        this.factory = factory;
        this.eager = eager;
        this.intoSet = intoSet;
    }

    @NonNull
    public static <T> Builder<T> builder(@NonNull Class<T> type) {
        return new Builder<>(Qualified.unqualified(type));
    }

    /**
     * A component whose value is already made.
     */
    @NonNull
    public static <T> Component<T> of(@NonNull Class<T> type, @NonNull T value) {
        return of(Qualified.unqualified(type), value);
    }

    @NonNull
    public static <T> Component<T> of(@NonNull Qualified<T> type, @NonNull T value) {
        // Ready values carry no dependencies and are never eager.
        return new Component<>(type, null, new ArrayList<>(), container -> value, false, false);
    }

    @NonNull
    public static <T> Component<T> intoSet(@NonNull T value, @NonNull Class<T> type) {
        return new Component<>(Qualified.unqualified(type), null, new ArrayList<>(), container -> value, false, true);
    }

    @Override
    public String toString() {
        // Uses the name when one is given, so messages such as an unsatisfied dependency show it;
        // otherwise shows the type.
        return name != null ? name : type.toString();
    }

    public static final class Builder<T> {
        private final Qualified<T> type;
        private final List<Dependency> dependencies = new ArrayList<>();
        private String name;
        private ComponentFactory<T> factory;
        private boolean eager;

        private Builder(Qualified<T> type) {
            this.type = type;
        }

        @NonNull
        public Builder<T> name(@NonNull String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public Builder<T> add(@NonNull Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        @NonNull
        public Builder<T> factory(@NonNull ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /**
         * Built when the SDK starts rather than on first get.
         */
        @NonNull
        public Builder<T> eagerInDefaultApp() {
            eager = true;
            return this;
        }

        @NonNull
        public Component<T> build() {
            // Builder-made components are never set components, and they take the builder's own
            // dependency list.
            return new Component<>(type, name, dependencies, factory, eager, false);
        }
    }
}
