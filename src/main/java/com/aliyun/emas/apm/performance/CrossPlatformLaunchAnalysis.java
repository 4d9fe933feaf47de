/*
 * Entry points that let cross-platform layers record launch stages with timestamps they measured
 * themselves; each call is forwarded to the shared LaunchTracker.
 */
package com.aliyun.emas.apm.performance;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * For launch instrumentation in cross-platform SDK
 */
public class CrossPlatformLaunchAnalysis {
    public static void startStage(@NonNull String stageName, long timestamp) {
        // Names that are null, empty or longer than 64 characters are dropped silently, while
        // exactly 64 is accepted. The same check guards every stage method in this class.
        if (TextUtils.isEmpty(stageName) || stageName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().startStage(stageName, timestamp);
    }

    public static void endStage(@NonNull String stageName, long timestamp) {
        if (TextUtils.isEmpty(stageName) || stageName.length() > 64) {
            return;
        }
        LaunchTracker.getInstance().endStage(stageName, timestamp);
    }

    public static void addStage(@NonNull String stageName, long startTimestamp, long endTimestamp) {
        if (TextUtils.isEmpty(stageName) || stageName.length() > 64) {
            return;
        }
        // A finished stage is recorded as a start followed by an end at the two given timestamps;
        // the order of the two times isn't checked.
        LaunchTracker.getInstance().startStage(stageName, startTimestamp);
        LaunchTracker.getInstance().endStage(stageName, endTimestamp);
    }

    public static void addBuiltInStage(@NonNull String stageName, long startTimestamp, long endTimestamp) {
        if (TextUtils.isEmpty(stageName) || stageName.length() > 64) {
            return;
        }
        // Works like addStage but goes through the tracker's built-in stage entry points.
        LaunchTracker.getInstance().startBuiltInStage(stageName, startTimestamp);
        LaunchTracker.getInstance().endBuiltInStage(stageName, endTimestamp);
    }

    public static void setBuiltInAttribute(@NonNull String key, @NonNull Object value) {
        // Unlike the stage methods, key and value are passed on without any check.
        LaunchTracker.getInstance().setBuiltInAttribute(key, value);
    }

    public static void setCustomColdLaunchEndTime(boolean isCustomColdLaunchEndTime) {
        LaunchTracker.getInstance().setCustomColdLaunchEndTime(isCustomColdLaunchEndTime);
    }

    public static void endColdLaunch(long timestamp) {
        LaunchTracker.getInstance().endColdLaunch(timestamp);
    }
}
