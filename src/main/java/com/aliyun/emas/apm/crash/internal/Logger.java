package com.aliyun.emas.apm.crash.internal;

import com.aliyun.emas.apm.ApmLogger;

/**
 * The crash parts' logger, under the tag "Apm-CrashAnalysis".
 */
public final class Logger {
    private static final com.aliyun.emas.apm.logger.Logger logger = new ApmLogger("Apm-CrashAnalysis");

    private Logger() {
    }

    public static com.aliyun.emas.apm.logger.Logger getLogger() {
        return logger;
    }
}
