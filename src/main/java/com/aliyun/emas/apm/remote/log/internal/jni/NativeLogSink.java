package com.aliyun.emas.apm.remote.log.internal.jni;

/**
 * Receives the log engine's own messages.
 */
public interface NativeLogSink {
    void onNativeLog(String formattedLog);
}
