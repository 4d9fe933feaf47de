/*
 * Lets app code time named spans on a given activity using the current wall-clock time, delegating
 * to the shared PageTracker; @Keep stops code shrinking from removing or renaming this class.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Keep;

import androidx.annotation.NonNull;

@Keep
public class PageAnalysis {
    public static void startSpan(@NonNull Activity activity, @NonNull String spanName) {
        // The null check still runs despite @NonNull, because that annotation isn't enforced at
        // runtime.
        if (activity == null || TextUtils.isEmpty(spanName) || spanName.length() > 64) {
            return;
        }
        PageTracker.getInstance().startSpan(activity, spanName, System.currentTimeMillis());
    }

    public static void endSpan(@NonNull Activity activity, @NonNull String spanName) {
        if (activity == null || TextUtils.isEmpty(spanName) || spanName.length() > 64) {
            return;
        }
        PageTracker.getInstance().endSpan(activity, spanName, System.currentTimeMillis());
    }
}
