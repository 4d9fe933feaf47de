/*
 * Scheduled executor service whose close delegates to ManagedExecutorService's shutdown-and-wait
 * behaviour.
 */
package com.aliyun.emas.apm;


import java.util.concurrent.ScheduledExecutorService;

public interface ManagedScheduledExecutorService extends ScheduledExecutorService, ManagedExecutorService, AutoCloseable {
    @Override
    default void close() {
        ManagedExecutorService.super.close();
    }
}
