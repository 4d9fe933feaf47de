package com.aliyun.emas.apm.remote.log;

import android.util.Log;

/**
 * The lowest level that remote log writes, set through ApmRemoteLog.updateLogLevel.
 */
public enum ApmRemoteLogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    private final int level;

    ApmRemoteLogLevel(int level) {
        this.level = level;
    }

    /**
     * The Android log priority, as the log engine takes it.
     */
    public int getLevel() {
        return level;
    }
}
