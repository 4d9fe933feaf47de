/*
 * Lets app code time named launch spans using the current wall-clock time and signal the end of
 * launch, all through the shared LaunchTracker; names that are empty or longer than 64 characters
 * are ignored.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class LaunchAnalysis {
    public static void startSpan(@NonNull String spanName) {
        if (TextUtils.isEmpty(spanName) || spanName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().startStage(spanName, System.currentTimeMillis());
    }

    public static void endSpan(@NonNull String spanName) {
        if (TextUtils.isEmpty(spanName) || spanName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().endStage(spanName, System.currentTimeMillis());
    }

    public static void reportLaunchEnd() {
        LaunchTracker.getInstance().reportLaunchEnd();
    }
}
