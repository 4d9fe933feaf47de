/*
 * Static entry point for remote logging: the level methods forward to RemoteLogWriter, and upload
 * and level control go to the ApmLogger singleton. create initializes that singleton from
 * container-supplied services, and the returned instance carries no state of its own.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

public class ApmRemoteLog {
    /**
     * Private, so instances come only from create, after ApmLogger has been initialized.
     */
    private ApmRemoteLog() {
    }

    public static ApmRemoteLog create(Subscriber subscriber, SettingProvider settingsProvider, ApmOptions options,
            Reporter reporter, Logger logger, ExecutorService executor) {
        ApmLogger.getInstance().init(subscriber, settingsProvider, options, reporter, logger, executor);
        return new ApmRemoteLog();
    }

    public static void v(String tag, String operation, String message) {
        RemoteLogWriter.verbose(tag, operation, message);
    }

    public static void d(String tag, String operation, String message) {
        RemoteLogWriter.debug(tag, operation, message);
    }

    public static void i(String tag, String operation, String message) {
        RemoteLogWriter.info(tag, operation, message);
    }

    public static void w(String tag, String operation, String message) {
        RemoteLogWriter.warn(tag, operation, message);
    }

    public static void e(String tag, String operation, String message) {
        RemoteLogWriter.error(tag, operation, message);
    }

    /**
     * Overloads that take a Throwable instead of a message go to the writer's cause-aware methods.
     */
    public static void w(String tag, String operation, Throwable throwable) {
        RemoteLogWriter.warnWithCause(tag, operation, throwable);
    }

    public static void e(String tag, String operation, Throwable throwable) {
        RemoteLogWriter.errorWithCause(tag, operation, throwable);
    }

    public static void positiveUploadLog(String comment) {
        ApmLogger.getInstance().sendPositiveReport(comment);
    }

    /**
     * A null level returns without any change. Otherwise the enum constant's name is what
     * ApmLogger receives.
     */
    public static void updateLogLevel(@androidx.annotation.NonNull ApmRemoteLogLevel apmRemoteLogLevel) {
        if (null == apmRemoteLogLevel) {
            return;
        }
        ApmLogger.getInstance().setLogLevel(apmRemoteLogLevel.name());
    }
}
