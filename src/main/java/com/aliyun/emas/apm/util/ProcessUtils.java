package com.aliyun.emas.apm.util;

import android.app.Application;
import android.content.Context;

/**
 * util class of process
 */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /**
     * The main process is the one named after the package.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
