/*
 * Makes one component's value, pulling its dependencies from the given container.
 */
package com.aliyun.emas.apm.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
