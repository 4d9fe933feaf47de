/*
 * Implements Logger by passing each message, with or without a throwable, to a LogWriter bound to
 * this logger's tag. The log level is global: it is set through the static LogWriter.setLevel,
 * either by setDebug or by Companion.setLogLevel. setLogLevel also sets the shared enabled flag,
 * after which setDebug calls on every instance are ignored. getLogger derives child loggers whose
 * tags extend the parent's.
 */
package com.aliyun.emas.apm;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.emas.apm.logger.Logger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ApmLogger implements Logger {

    /**
     * Static entry point for the level and flag setters, so callers can configure logging without
     * an ApmLogger instance.
     */
    public static final Companion Companion = new Companion(null);
    // Once set, setDebug no longer changes the log level.
    private static boolean enabled;
    /**
     * Writer created once per logger with the same tag; every level method forwards to it after a
     * non-null check on the message.
     */
    private final LogWriter writer;
    private final String tag;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setEnabled(boolean enabled) {
            ApmLogger.setEnabled(enabled);
        }

        /**
         * An explicit level wins over debug toggling: after setLogLevel(Log.WARN), a later
         * setDebug(true) leaves the level at WARN because enabled is now true.
         */
        public final void setLogLevel(int level) {
            LogWriter.setLevel(level);
            setEnabled(true);
        }
    }

    public ApmLogger(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.tag = tag;
        this.writer = new LogWriter(tag);
    }

    public static final void setEnabled(boolean enabled) {
        ApmLogger.enabled = enabled;
    }

    /**
     * Maps the flag to a level, true to Log.VERBOSE and false to Log.INFO, but only while no
     * explicit level has been set.
     */
    public final void setDebug(boolean debug) {
        if (enabled) {
            return;
        }
        LogWriter.setLevel(debug ? Log.VERBOSE : Log.INFO);
    }

    @Override
    public void d(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.debug(msg);
    }

    @Override
    public void e(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.error(msg);
    }

    @Override
    public Logger getLogger(String subTag) {
        Intrinsics.checkNotNullParameter(subTag, "tag");
        // An empty subTag returns this same instance; otherwise the tags are joined with a hyphen,
        // so tag "Apm" with subTag "net" gives a new logger tagged "Apm-net".
        return TextUtils.isEmpty(subTag) ? this : new ApmLogger(this.tag + '-' + subTag);
    }

    @Override
    public void i(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.info(msg);
    }

    @Override
    public void v(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.verbose(msg);
    }

    @Override
    public void w(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.warn(msg);
    }

    @Override
    public void d(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.debug(msg, throwable);
    }

    @Override
    public void e(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.error(msg, throwable);
    }

    @Override
    public void i(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.info(msg, throwable);
    }

    @Override
    public void v(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.verbose(msg, throwable);
    }

    @Override
    public void w(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.writer.warn(msg, throwable);
    }
}
