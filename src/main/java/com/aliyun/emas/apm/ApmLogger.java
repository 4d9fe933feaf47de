package com.aliyun.emas.apm;

import android.text.TextUtils;

import com.aliyun.emas.apm.logger.Logger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Writes through a LogWriter under its tag; the log level is shared by all instances.
 */
public final class ApmLogger implements Logger {

    public static final Companion Companion = new Companion(null);
    // Once set, setDebug no longer changes the log level.
    private static boolean enabled;
    private final LogWriter writer;
    private final String tag;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setEnabled(boolean z) {
            ApmLogger.setEnabled(z);
        }

        /**
         * Setting a level explicitly also sets enabled, so later setDebug calls cannot override
         * it.
         */
        public final void setLogLevel(int i) {
            LogWriter.setLevel(i);
            setEnabled(true);
        }
    }

    public ApmLogger(String str) {
        Intrinsics.checkNotNullParameter(str, "tag");
        this.tag = str;
        this.writer = new LogWriter(str);
    }

    public static final void setEnabled(boolean z) {
        enabled = z;
    }

    public final void setDebug(boolean z) {
        if (enabled) {
            return;
        }
        LogWriter.setLevel(z ? 2 : 4);
    }

    @Override
    public void d(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.debug(str);
    }

    @Override
    public void e(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.error(str);
    }

    @Override
    public Logger getLogger(String str) {
        Intrinsics.checkNotNullParameter(str, "tag");
        // An empty child tag returns this logger; otherwise tags join with '-', so "Apm" and "net"
        // give "Apm-net".
        return TextUtils.isEmpty(str) ? this : new ApmLogger(this.tag + '-' + str);
    }

    @Override
    public void i(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.info(str);
    }

    @Override
    public void v(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.verbose(str);
    }

    @Override
    public void w(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.warn(str);
    }

    @Override
    public void d(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.debug(str, th);
    }

    @Override
    public void e(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.error(str, th);
    }

    @Override
    public void i(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.info(str, th);
    }

    @Override
    public void v(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.verbose(str, th);
    }

    @Override
    public void w(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        this.writer.warn(str, th);
    }
}
