package com.aliyun.emas.apm;

/**
 * Marks an executor that runs the SDK's tasks.
 */
public interface TaskExecutor {
}
