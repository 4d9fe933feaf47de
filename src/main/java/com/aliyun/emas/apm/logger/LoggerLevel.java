package com.aliyun.emas.apm.logger;

import android.util.Log;

/**
 * The lowest level the SDK logs, as an Android log priority.
 */
public enum LoggerLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    private final int level;

    LoggerLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
