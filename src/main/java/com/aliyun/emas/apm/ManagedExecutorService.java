/*
 * Executor service whose close shuts it down and waits until it terminates. If interrupted, it
 * forces shutdownNow and restores the thread's interrupt flag.
 */
package com.aliyun.emas.apm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public interface ManagedExecutorService extends ExecutorService, TaskExecutor, AutoCloseable {
    @Override
    default void close() {
        shutdown();
        try {
            while (!awaitTermination(1L, TimeUnit.DAYS)) {
            }
        } catch (InterruptedException e) {
            shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
