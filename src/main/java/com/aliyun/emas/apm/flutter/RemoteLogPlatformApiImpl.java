/*
 * Bridges the generated Flutter remote log API to ApmRemoteLog. The five level methods and
 * positiveUploadLog pass their arguments straight through. updateLogLevel converts the Flutter
 * enum to ApmRemoteLogLevel by constant name, and the class keeps no state.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.remote.log.ApmRemoteLog;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogLevel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Forwards the Flutter side's remote log calls to ApmRemoteLog.
 */
public class RemoteLogPlatformApiImpl implements GeneratedRemoteLogPlatformApi.RemoteLogPlatformApi {
    @Override
    public void v(@NonNull String tag, @NonNull String operation, @NonNull String message) {
        // Tag, operation and message are forwarded in the same order to the level method of the
        // same name; d, i, w and e below differ only in the level they call.
        ApmRemoteLog.v(tag, operation, message);
    }

    @Override
    public void d(@NonNull String tag, @NonNull String operation, @NonNull String message) {
        ApmRemoteLog.d(tag, operation, message);
    }

    @Override
    public void i(@NonNull String tag, @NonNull String operation, @NonNull String message) {
        ApmRemoteLog.i(tag, operation, message);
    }

    @Override
    public void w(@NonNull String tag, @NonNull String operation, @NonNull String message) {
        ApmRemoteLog.w(tag, operation, message);
    }

    @Override
    public void e(@NonNull String tag, @NonNull String operation, @NonNull String message) {
        ApmRemoteLog.e(tag, operation, message);
    }

    @Override
    public void positiveUploadLog(@Nullable String comment) {
        // comment may be null and is forwarded unchanged.
        ApmRemoteLog.positiveUploadLog(comment);
    }

    /**
     * The Flutter levels carry the same names as ApmRemoteLogLevel.
     */
    @Override
    public void updateLogLevel(@NonNull GeneratedRemoteLogPlatformApi.RemoteLogLevel level) {
        // valueOf matches by name, so a Flutter level with no ApmRemoteLogLevel constant of the
        // same name throws IllegalArgumentException. A null level is passed on as null.
        ApmRemoteLog.updateLogLevel(level == null ? null : ApmRemoteLogLevel.valueOf(level.name()));
    }
}
