/*
 * Fans out each Android activity callback to two receivers: the performance ActivityDispatcher,
 * which gets the callback's wall-clock time in milliseconds, and AppLifecycleSubject, which gets
 * the raw arguments. Within each callback the performance receiver is called first, then the
 * subject. For started and stopped, the foreground and background check runs only after the
 * subject has seen the event. Post-paused, pre-stopped, post-stopped, pre- and post-save-state,
 * and pre- and post-destroyed reach the subject only, because ActivityListener has no methods for
 * them.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.performance.ActivityDispatcher;

/**
 * The application's activity callbacks, handed to AppLifecycleSubject. The first started activity
 * brings the app to the foreground, and the last stopped one sends it to the background. The
 * performance part gets them too, each with the time it came at.
 */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Both singletons are fetched once when this instance is built, so every callback dispatches
     * to the same subject and performance dispatcher.
     */
    private final AppLifecycleSubject subject = AppLifecycleSubject.getInstance();
    private final ActivityDispatcher performance = ActivityDispatcher.shared();

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // The time is read separately in each callback, so each timestamp records when that
        // callback arrived here, not one shared moment for the whole transition.
        performance.onActivityPreCreated(activity, System.currentTimeMillis());
        subject.dispatchActivityPreCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        performance.onActivityCreated(activity, System.currentTimeMillis());
        subject.dispatchActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        performance.onActivityPostCreated(activity, System.currentTimeMillis());
        subject.dispatchActivityPostCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        performance.onActivityPreStarted(activity, System.currentTimeMillis());
        subject.dispatchActivityPreStarted(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        performance.onActivityStarted(activity, System.currentTimeMillis());
        subject.dispatchActivityStarted(activity);
        // Foreground is dispatched only while the subject still reports background and its active
        // count, read after dispatchActivityStarted, is above 0. Starts that arrive while the
        // subject reports foreground send nothing.
        if (subject.isBackground() && subject.getActiveActivityCount() > 0) {
            subject.dispatchForeground(activity);
        }
    }

    @Override
    public void onActivityPostStarted(@NonNull Activity activity) {
        performance.onActivityPostStarted(activity, System.currentTimeMillis());
        subject.dispatchActivityPostStarted(activity);
    }

    @Override
    public void onActivityPreResumed(@NonNull Activity activity) {
        performance.onActivityPreResumed(activity, System.currentTimeMillis());
        subject.dispatchActivityPreResumed(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        performance.onActivityResumed(activity, System.currentTimeMillis());
        subject.dispatchActivityResumed(activity);
    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {
        performance.onActivityPostResumed(activity, System.currentTimeMillis());
        subject.dispatchActivityPostResumed(activity);
    }

    @Override
    public void onActivityPrePaused(@NonNull Activity activity) {
        performance.onActivityPrePaused(activity, System.currentTimeMillis());
        subject.dispatchActivityPrePaused(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        performance.onActivityPaused(activity, System.currentTimeMillis());
        subject.dispatchActivityPaused(activity);
    }

    @Override
    public void onActivityPostPaused(@NonNull Activity activity) {
        // No performance call here: ActivityListener has no post-paused method.
        subject.dispatchActivityPostPaused(activity);
    }

    @Override
    public void onActivityPreStopped(@NonNull Activity activity) {
        subject.dispatchActivityPreStopped(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        performance.onActivityStopped(activity, System.currentTimeMillis());
        subject.dispatchActivityStopped(activity);
        // Mirror of the start check. Background is dispatched only while the subject reports
        // foreground and its count, read after dispatchActivityStopped, is 0 or less. For example,
        // a count of 1 left after this stop sends nothing.
        if (!subject.isBackground() && subject.getActiveActivityCount() <= 0) {
            subject.dispatchBackground(activity);
        }
    }

    @Override
    public void onActivityPostStopped(@NonNull Activity activity) {
        subject.dispatchActivityPostStopped(activity);
    }

    @Override
    public void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        subject.dispatchActivityPreSaveInstanceState(activity, outState);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // The performance side gets only the time, not outState.
        performance.onActivitySaveInstanceState(activity, System.currentTimeMillis());
        subject.dispatchActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        subject.dispatchActivityPostSaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        subject.dispatchActivityPreDestroyed(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        performance.onActivityDestroyed(activity, System.currentTimeMillis());
        subject.dispatchActivityDestroyed(activity);
    }

    @Override
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        subject.dispatchActivityPostDestroyed(activity);
    }
}
