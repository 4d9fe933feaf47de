/*
 * Tells whether the current process is the app's main one by comparing its process name with the
 * package name, with a different lookup for newer and older API levels.
 */
package com.aliyun.emas.apm.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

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
        // On API 28 and later, the name comes directly from Application.getProcessName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getPackageName().equals(Application.getProcessName());
        }
        // On older levels, the running app processes are scanned for this process's pid.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        // No manager, no process list or no matching pid: the process is treated as not the main
        // one.
        return false;
    }
}
