package com.aliyun.emas.apm.events;

/**
 * One published change, carrying its payload.
 */
public class Event<T> {
    private final T payload;

    public Event(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
