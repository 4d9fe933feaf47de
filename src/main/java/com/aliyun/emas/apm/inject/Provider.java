package com.aliyun.emas.apm.inject;

/**
 * Gives a value when asked.
 */
public interface Provider<T> {
    T get();
}
