/*
 * Callback interface whose methods all default to no-ops, so an implementer such as
 * ActivityTracker overrides only the events it needs.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

/**
 * The activity callbacks, each with the time it came at (System.currentTimeMillis). All do nothing
 * unless overridden.
 */
public interface ActivityListener {
    /**
     * Unlike Application.ActivityLifecycleCallbacks, no Bundle is passed, only the activity and
     * the millisecond timestamp.
     */
    default void onActivityPreCreated(Activity activity, long timestamp) {
    }

    default void onActivityCreated(Activity activity, long timestamp) {
    }

    default void onActivityPostCreated(Activity activity, long timestamp) {
    }

    default void onActivityPreStarted(Activity activity, long timestamp) {
    }

    default void onActivityStarted(Activity activity, long timestamp) {
    }

    default void onActivityPostStarted(Activity activity, long timestamp) {
    }

    default void onActivityPreResumed(Activity activity, long timestamp) {
    }

    default void onActivityResumed(Activity activity, long timestamp) {
    }

    default void onActivityPostResumed(Activity activity, long timestamp) {
    }

    /**
     * There are no post-paused, pre- or post-stopped, pre- or post-save-state, or pre- or
     * post-destroyed hooks, so those callbacks never reach a listener.
     */
    default void onActivityPrePaused(Activity activity, long timestamp) {
    }

    default void onActivityPaused(Activity activity, long timestamp) {
    }

    default void onActivityStopped(Activity activity, long timestamp) {
    }

    default void onActivitySaveInstanceState(Activity activity, long timestamp) {
    }

    /**
     * ActivityTracker drops its per-activity maps here. A listener keyed by Activity does the same
     * to stop holding destroyed activities.
     */
    default void onActivityDestroyed(Activity activity, long timestamp) {
    }
}
