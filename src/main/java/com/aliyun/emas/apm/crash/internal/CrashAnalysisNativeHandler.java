package com.aliyun.emas.apm.crash.internal;

/**
 * Told of a native crash on the crashing thread, once memory_info and .javastack are written.
 */
public interface CrashAnalysisNativeHandler {
    void onNativeCaught();
}
