package com.aliyun.emas.apm.remote.log;

/**
 * Handles one step of an upload task.
 */
public interface TaskHandler {
    TaskHandler handle(ApplyTokenTask applyTokenTask);
}
