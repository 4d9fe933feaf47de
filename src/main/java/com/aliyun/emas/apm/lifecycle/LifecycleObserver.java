/*
 * Defines the callbacks an AppLifecycleSubject observer can receive. They cover foreground and
 * background changes and the created, started, resumed, paused, stopped, saved-state and destroyed
 * activity events, most with Pre and Post variants. An implementation overrides only the events it
 * needs. The subject calls each method on every registered observer in the order they were added.
 * For foreground and background it passes whatever activity the dispatch caller supplied.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 注册生命周期接口的处理
 * 提供应用前后台及Activity生命周期的回调，所有方法均有空的默认实现。
 */
public interface LifecycleObserver {
    // 应用可见性相关的
    default void onForeground(@NonNull Activity activity) {
    }
    /**
     * Called after the subject has set its background flag to true, so isBackground already reads
     * true here.
     */
    default void onBackground(@NonNull Activity activity) {
    }

    default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    default void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    default void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    default void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
    default void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
    default void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }


    default void onActivityPreStarted(@NonNull Activity activity) {
    }

    default void onActivityStarted(@NonNull Activity activity) {
    }

    default void onActivityPostStarted(@NonNull Activity activity) {
    }


    default void onActivityPreResumed(@NonNull Activity activity) {
    }

    /**
     * Called after the subject records this activity as current, so getCurrentActivity returns it
     * here.
     */
    default void onActivityResumed(@NonNull Activity activity) {
    }

    default void onActivityPostResumed(@NonNull Activity activity) {
    }

    default void onActivityPrePaused(@NonNull Activity activity) {
    }

    /**
     * Called before the subject clears its current reference, so getCurrentActivity still returns
     * this activity if it was the current one.
     */
    default void onActivityPaused(@NonNull Activity activity) {
    }

    default void onActivityPostPaused(@NonNull Activity activity) {
    }

    default void onActivityPreStopped(@NonNull Activity activity) {
    }

    default void onActivityPostStopped(@NonNull Activity activity) {
    }

    /**
     * Called after the subject has lowered its active activity count for this stop.
     */
    default void onActivityStopped(@NonNull Activity activity) {
    }

    default void onActivityPreDestroyed(@NonNull Activity activity) {
    }

    default void onActivityDestroyed(@NonNull Activity activity) {
    }

    default void onActivityPostDestroyed(@NonNull Activity activity) {
    }


}
