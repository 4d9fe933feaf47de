/*
 * Bridges the generated Flutter launch API to the native launch analysis. Each method passes its
 * arguments unchanged to the static method of the same name on CrossPlatformLaunchAnalysis. The
 * class keeps no state of its own, so any order needed between startStage and endStage, or between
 * setCustomColdLaunchEndTime and endColdLaunch, is enforced there and not here.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.performance.CrossPlatformLaunchAnalysis;

import androidx.annotation.NonNull;

/**
 * Forwards the Flutter side's launch stages to CrossPlatformLaunchAnalysis.
 */
public class PerformanceLaunchPlatformApiImpl implements GeneratedPerformanceLaunchPlatformApi.PerformanceLaunchPlatformApi {
    @Override
    public void startStage(@NonNull String stageName, @NonNull Long timestamp) {
        CrossPlatformLaunchAnalysis.startStage(stageName, timestamp);
    }

    @Override
    public void endStage(@NonNull String stageName, @NonNull Long timestamp) {
        CrossPlatformLaunchAnalysis.endStage(stageName, timestamp);
    }

    @Override
    public void addStage(@NonNull String stageName, @NonNull Long startTimestamp, @NonNull Long endTimestamp) {
        // Unlike the startStage and endStage pair, both ends of the stage arrive in one call here.
        CrossPlatformLaunchAnalysis.addStage(stageName, startTimestamp, endTimestamp);
    }

    @Override
    public void addBuiltInStage(@NonNull String stageName, @NonNull Long startTimestamp, @NonNull Long endTimestamp) {
        // Same shape as addStage, but it goes to the built-in stage entry point instead.
        CrossPlatformLaunchAnalysis.addBuiltInStage(stageName, startTimestamp, endTimestamp);
    }

    @Override
    public void setBuiltInAttribute(@NonNull String key, @NonNull Object value) {
        CrossPlatformLaunchAnalysis.setBuiltInAttribute(key, value);
    }

    @Override
    public void setCustomColdLaunchEndTime(@NonNull Boolean isCustomColdLaunchEndTime) {
        // The flag is handed on as is. What it changes about a later endColdLaunch is decided by
        // CrossPlatformLaunchAnalysis.
        CrossPlatformLaunchAnalysis.setCustomColdLaunchEndTime(isCustomColdLaunchEndTime);
    }

    @Override
    public void endColdLaunch(@NonNull Long timestamp) {
        CrossPlatformLaunchAnalysis.endColdLaunch(timestamp);
    }
}
