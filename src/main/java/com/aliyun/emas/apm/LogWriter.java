package com.aliyun.emas.apm;

import android.util.Log;

/**
 * Writes to the Android log under one tag. Messages below the level, shared by all writers, are
 * dropped; the level starts at INFO.
 */
public class LogWriter {
    private static volatile int level = Log.INFO;
    private final String tag;

    public LogWriter(String tag) {
        this.tag = tag;
    }

    /**
     * One of Log's priorities, VERBOSE to ERROR.
     */
    public static void setLevel(int level) {
        LogWriter.level = level;
    }

    private void write(int priority, String msg, Throwable th) {
        if (priority >= level) {
            Log.println(priority, tag, th == null ? msg : msg + '\n' + Log.getStackTraceString(th));
        }
    }

    public void verbose(String msg) {
        write(Log.VERBOSE, msg, null);
    }

    public void verbose(String msg, Throwable th) {
        write(Log.VERBOSE, msg, th);
    }

    public void debug(String msg) {
        write(Log.DEBUG, msg, null);
    }

    public void debug(String msg, Throwable th) {
        write(Log.DEBUG, msg, th);
    }

    public void info(String msg) {
        write(Log.INFO, msg, null);
    }

    public void info(String msg, Throwable th) {
        write(Log.INFO, msg, th);
    }

    public void warn(String msg) {
        write(Log.WARN, msg, null);
    }

    public void warn(String msg, Throwable th) {
        write(Log.WARN, msg, th);
    }

    public void error(String msg) {
        write(Log.ERROR, msg, null);
    }

    public void error(String msg, Throwable th) {
        write(Log.ERROR, msg, th);
    }
}
