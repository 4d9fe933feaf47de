package com.aliyun.emas.apm;

import i.c1_2;

import java.util.concurrent.ExecutorService;

public interface ManagedExecutorService extends ExecutorService, TaskExecutor, AutoCloseable {
    /**
     * AutoCloseable lets the service be used in try-with-resources.
     */
    @Override
    default void close() {
        c1_2.a(this);
    }
}
