/*
 * Indexes every registrar's components by qualified type, keeping set contributions in lists, and
 * checks required dependencies once in the constructor. Values are made lazily through valueOf,
 * which caches each result per component under the instance lock. Because of that cache, factories
 * that call get on this container reuse values already made. The get methods answer a single
 * component's value, and setOf gathers every set contribution of a type.
 */
package com.aliyun.emas.apm.components;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The container of the registrars' components. Each component is made once: eager ones by
 * initializeEagerComponents, the others on first get. A factory may give null, and null is kept.
 */
public class ComponentRuntime implements ComponentContainer {
    private final Map<Qualified<?>, Component<?>> components = new HashMap<>();
    private final Map<Qualified<?>, List<Component<?>>> setComponents = new HashMap<>();
    private final Map<Component<?>, Object> values = new HashMap<>();

    /**
     * Throws IllegalArgumentException when two components provide one type, and
     * IllegalStateException when a required dependency has no component.
     */
    public ComponentRuntime(@NonNull List<? extends ComponentRegistrar> registrars) {
        for (ComponentRegistrar registrar : registrars) {
            for (Component<?> component : registrar.getComponents()) {
                // Set contributions may repeat a type, and they are never checked for duplicates.
                if (component.intoSet) {
                    setComponents.computeIfAbsent(component.type, type -> new ArrayList<>()).add(component);
                } else if (components.put(component.type, component) != null) {
                    throw new IllegalArgumentException("Multiple components provide " + component.type);
                }
            }
        }
        for (Component<?> component : components.values()) {
            for (Dependency dependency : component.dependencies) {
                // Set dependencies are skipped because an empty set is allowed; only single
                // components must exist.
                if (!dependency.set && !components.containsKey(dependency.type)) {
                    throw new IllegalStateException("Unsatisfied dependency for component " + component + ": " + dependency.type);
                }
            }
        }
    }

    public void initializeEagerComponents() {
        for (Component<?> component : new ArrayList<>(components.values())) {
            if (component.eager) {
                valueOf(component);
            }
        }
    }

    @Override
    public <T> T get(@NonNull Class<T> type) {
        return get(Qualified.unqualified(type));
    }

    /**
     * Null when no component provides the type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Qualified<T> type) {
        Component<?> component = components.get(type);
        return component == null ? null : (T) valueOf(component);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<T> setOf(@NonNull Class<T> type) {
        Set<T> set = new LinkedHashSet<>();
        // A type with no contributions yields an empty set, and values that are equal to one
        // another collapse into one entry.
        for (Component<?> component : setComponents.getOrDefault(Qualified.unqualified(type), Collections.emptyList())) {
            set.add((T) valueOf(component));
        }
        return Collections.unmodifiableSet(set);
    }

    private synchronized Object valueOf(Component<?> component) {
        // Uses containsKey rather than a null check, so a factory that returned null is not called
        // again.
        if (!values.containsKey(component)) {
            // The factory runs while the lock is held, and its own get calls re-enter valueOf on
            // the same thread, which the reentrant lock allows.
            values.put(component, component.factory.create(this));
        }
        return values.get(component);
    }
}
