/*
 * Callback receiving published events whose payload is T or a subtype.
 */
package com.aliyun.emas.apm.events;

public interface EventHandler<T> {
    void handle(Event<? extends T> event);
}
