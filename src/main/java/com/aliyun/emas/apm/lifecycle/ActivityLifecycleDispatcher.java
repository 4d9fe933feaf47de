package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The application's activity callbacks, handed to AppLifecycleSubject. The first started activity
 * brings the app to the foreground, and the last stopped one sends it to the background.
 */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    private final AppLifecycleSubject subject = AppLifecycleSubject.getInstance();

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        subject.dispatchActivityPreCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        subject.dispatchActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        subject.dispatchActivityPostCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        subject.dispatchActivityPreStarted(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        subject.dispatchActivityStarted(activity);
        if (subject.isBackground() && subject.getActiveActivityCount() > 0) {
            subject.dispatchForeground(activity);
        }
    }

    @Override
    public void onActivityPostStarted(@NonNull Activity activity) {
        subject.dispatchActivityPostStarted(activity);
    }

    @Override
    public void onActivityPreResumed(@NonNull Activity activity) {
        subject.dispatchActivityPreResumed(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        subject.dispatchActivityResumed(activity);
    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {
        subject.dispatchActivityPostResumed(activity);
    }

    @Override
    public void onActivityPrePaused(@NonNull Activity activity) {
        subject.dispatchActivityPrePaused(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        subject.dispatchActivityPaused(activity);
    }

    @Override
    public void onActivityPostPaused(@NonNull Activity activity) {
        subject.dispatchActivityPostPaused(activity);
    }

    @Override
    public void onActivityPreStopped(@NonNull Activity activity) {
        subject.dispatchActivityPreStopped(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        subject.dispatchActivityStopped(activity);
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
        subject.dispatchActivityDestroyed(activity);
    }

    @Override
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        subject.dispatchActivityPostDestroyed(activity);
    }
}
