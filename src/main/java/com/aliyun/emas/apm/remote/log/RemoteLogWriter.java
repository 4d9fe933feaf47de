/*
 * Level-named static helpers all funnel into write, which stamps each entry with the local time
 * and the calling thread's name and passes it to the native log engine. The cause variants send
 * the throwable's stack trace text as the message.
 */
package com.aliyun.emas.apm.remote.log;

import android.util.Log;

import com.aliyun.emas.apm.remote.log.internal.jni.TLogNative;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands each entry to the log engine with its time and thread; the engine keeps those at or above
 * its level.
 */
public class RemoteLogWriter {
    private RemoteLogWriter() {
    }

    public static void verbose(String tag, String operation, String message) {
        write(Log.VERBOSE, tag, operation, message);
    }

    public static void debug(String tag, String operation, String message) {
        write(Log.DEBUG, tag, operation, message);
    }

    public static void info(String tag, String operation, String message) {
        write(Log.INFO, tag, operation, message);
    }

    public static void warn(String tag, String operation, String message) {
        write(Log.WARN, tag, operation, message);
    }

    public static void error(String tag, String operation, String message) {
        write(Log.ERROR, tag, operation, message);
    }

    public static void warnWithCause(String tag, String operation, Throwable throwable) {
        write(Log.WARN, tag, operation, Log.getStackTraceString(throwable));
    }

    public static void errorWithCause(String tag, String operation, Throwable throwable) {
        write(Log.ERROR, tag, operation, Log.getStackTraceString(throwable));
    }

    private static void write(int level, String tag, String operation, String message) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe and write
        // runs on whatever thread logs; the time uses the device's default zone with millisecond
        // precision.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The operation is put in brackets before the message: operation "upload" with message
        // "done" gives "[upload] done".
        TLogNative.dispatch(level, tag, "[" + operation + "] " + message, date, Thread.currentThread().getName());
    }
}
