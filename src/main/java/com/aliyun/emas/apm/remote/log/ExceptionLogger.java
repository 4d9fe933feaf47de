package com.aliyun.emas.apm.remote.log;

/**
 * Logs a failure of the remote log module.
 */
public class ExceptionLogger {
    private ExceptionLogger() {
    }

    public static void log(Exception e) {
        ApmLogger.getInstance().log(LogLevel.E, "remote log error", e);
    }
}
