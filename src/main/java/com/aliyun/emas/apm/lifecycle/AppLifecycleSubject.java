/*
 * Keeps one shared record of app lifecycle state and forwards each lifecycle event to the
 * registered observers, in the order they were added. A few dispatch methods update state before
 * notifying: created and destroyed maintain a weak list of live activities, started and stopped
 * adjust two counters, resumed and paused track the current activity, and foreground and
 * background set the background flag. Adding and removing observers is posted to the main thread,
 * while dispatch loops over the list on whichever thread calls it. exitApp uses the activity list
 * to finish the remaining activities before ending the process.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 单例，可用于Application注册生命周期。
 * 1. 前后台事件
 * 2. Activity生命周期事件
 */
public class AppLifecycleSubject {

    // 单例

    private AppLifecycleSubject() {
    }

    // 判断是否开启注册了
    private boolean lifecycleAttached = false;

    /**
     * Observers are kept in the order they were added. Adding the same observer twice stores it
     * twice, so it gets each event twice, and removeObserver drops only the first match.
     */
    private final ArrayList<LifecycleObserver> observers = new ArrayList<>();
    // 前后台
    private boolean background = true;

    // 所有的存活Activity列表
    private final List<WeakReference<Activity>> activityRefs = new ArrayList<>();
    // 当前正在的Activity
    private volatile WeakReference<Activity> currentActivityRef = null;  // 将 WeakReference 设置为 volatile 字段

    /**
     * Counts starts minus stops. For example, A starts, B starts, then A stops, which gives 1.
     */
    private int activeActivityCount = 0;
    /**
     * Counts every start and never decreases, so one activity started three times adds 3.
     */
    private int totalActivityCount = 0;


    @NonNull
    public static AppLifecycleSubject getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Called off the main thread, the add is posted to the main looper. The observer is then not
     * yet in the list when addObserver returns, and it misses any events dispatched before the
     * posted task runs.
     */
    public void addObserver(@NonNull LifecycleObserver observer) {
        runOnMainThread(() -> addObserverInternal(observer));
    }

    /**
     * Follows the same posting rule as addObserver. An observer removed from another thread can
     * still receive events until the posted removal runs.
     */
    public void removeObserver(@NonNull LifecycleObserver observer) {
        runOnMainThread(() -> removeObserverInternal(observer));
    }

    /**
     * Only sets a flag that hasAttachLifecycle reports; no callbacks are registered here.
     */
    public void attachLifecycle() {
        this.lifecycleAttached = true;
    }

    public boolean hasAttachLifecycle() {
        return lifecycleAttached;
    }

    /**
     * Reads true until the first dispatchForeground. After that it reflects the most recent
     * foreground or background dispatch.
     */
    public boolean isBackground() {
        return background;
    }

    /**
     * The flag is set before observers run, so an observer that calls isBackground already sees
     * true.
     */
    public void dispatchBackground(Activity currentActivity) {
        this.background = true;
        for (LifecycleObserver observer : observers) {
            observer.onBackground(currentActivity);
        }
    }

    public void dispatchForeground(Activity currentActivity) {
        this.background = false;

        for (LifecycleObserver observer : observers) {
            observer.onForeground(currentActivity);
        }
    }


    /**
     * The activity joins the weak list before observers are told, so exitApp and removeActivityRef
     * can see it from this point on.
     */
    public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {

        addActivityRef(activity);


        for (LifecycleObserver observer : observers) {
            observer.onActivityCreated(activity, savedInstanceState);
        }

    }
    public void dispatchActivityPreStarted(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreStarted(activity);
        }
    }

    public void dispatchActivityPostStarted(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostStarted(activity);
        }
    }


    public void dispatchActivityPreResumed(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreResumed(activity);
        }
    }

    public void dispatchActivityPostResumed(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostResumed(activity);
        }
    }

    public void dispatchActivityPrePaused(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPrePaused(activity);
        }
    }

    public void dispatchActivityPostPaused(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostPaused(activity);
        }
    }

    public void dispatchActivityPreStopped(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreStopped(activity);
        }
    }

    public void dispatchActivityPostStopped(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostStopped(activity);
        }
    }

    public void dispatchActivityPreDestroyed(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreDestroyed(activity);
        }
    }

    public void dispatchActivityPostDestroyed(Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostDestroyed(activity);
        }
    }

    /**
     * The reference is replaced before notifying, so observers that call getCurrentActivity get
     * this activity.
     */
    public void dispatchActivityResumed(Activity activity) {

        currentActivityRef = new WeakReference<>(activity);

        for (LifecycleObserver observer : observers) {
            observer.onActivityResumed(activity);
        }
    }

    /**
     * Observers run first, so getCurrentActivity still returns the pausing activity during
     * onActivityPaused. The reference is then cleared only if it still points at this activity,
     * which keeps a newer resumed activity in place when the pause and resume events of two
     * activities interleave.
     */
    public void dispatchActivityPaused(Activity activity) {

        for (LifecycleObserver observer : observers) {
            observer.onActivityPaused(activity);
        }
        if (currentActivityRef != null) {
            // 清除 currentActivityRef 如果它指向当前Activity
            if (currentActivityRef.get() == activity) {
                currentActivityRef = null;
            }
        }
    }

    /**
     * Both counters go up before observers run, so onActivityStarted sees counts that include this
     * start.
     */
    public void dispatchActivityStarted(Activity activity) {

        activeActivityCount++;
        totalActivityCount++;

        // 尽可能的维护两个计数即可
        for (LifecycleObserver observer : observers) {
            observer.onActivityStarted(activity);
        }
    }

    /**
     * The decrement happens before observers run, so onActivityStopped sees a count that no longer
     * includes this activity.
     */
    public void dispatchActivityStopped(Activity activity) {

        activeActivityCount--;

        for (LifecycleObserver observer : observers) {
            observer.onActivityStopped(activity);
        }
    }

    public void dispatchActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreCreated(activity, savedInstanceState);
        }
    }

    public void dispatchActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostCreated(activity, savedInstanceState);
        }
    }



    public void dispatchActivityPreSaveInstanceState(Activity activity,  @NonNull Bundle outState) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPreSaveInstanceState(activity, outState);
        }
    }

    public void dispatchActivitySaveInstanceState(Activity activity,  @NonNull Bundle outState) {
        for (LifecycleObserver observer : observers) {
            observer.onActivitySaveInstanceState(activity, outState);
        }
    }

    public void dispatchActivityPostSaveInstanceState(Activity activity,  @NonNull Bundle outState) {
        for (LifecycleObserver observer : observers) {
            observer.onActivityPostSaveInstanceState(activity, outState);
        }
    }

    /**
     * The activity leaves the weak list before observers are notified. The same pass also prunes
     * entries whose activities were already collected.
     */
    public void dispatchActivityDestroyed(Activity activity) {
        removeActivityRef(activity);
        for (LifecycleObserver observer : observers) {
            observer.onActivityDestroyed(activity);
        }
    }

    /**
     * Returns null if no activity has been resumed, after the current one paused, or once its
     * activity has been garbage collected.
     */
    @Nullable
    public Activity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    public int getActiveActivityCount() {
        return activeActivityCount;
    }

    public int getTotalActivityCount() {
        return totalActivityCount;
    }

    // 存储所有存活的Activity
    public void addActivityRef(Activity activity) {
        // Adds without checking for duplicates, so calling it twice for one activity leaves two
        // entries. removeActivityRef removes both, because it drops every match.
        activityRefs.add(new WeakReference<>(activity));
    }

    // 移除不存在的或指定的Activity
    public void removeActivityRef(Activity activity) {
        // 遍历activityRefs,移除已回收的或指定的Activity
        for (Iterator<WeakReference<Activity>> iterator = activityRefs.iterator(); iterator.hasNext();) {
            Activity ref = iterator.next().get();
            if (ref == null || ref == activity) {
                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    // 退出当前App
    public void exitApp() {

        // Walks from the newest entry back to the oldest, so later-created activities are finished
        // first. Entries that are already finishing, destroyed or collected are skipped.
        for (int i = activityRefs.size() - 1; i >= 0; i--) {
            Activity activity = activityRefs.get(i).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        activityRefs.clear();

        Process.killProcess(Process.myPid());
        System.exit(0);
    }


    /**
     * Reached only through runOnMainThread, so the observer list is changed on the main thread.
     */
    private void addObserverInternal(LifecycleObserver observer) {
        observers.add(observer);
    }

    private void removeObserverInternal(LifecycleObserver observer) {
        observers.remove(observer);
    }

    /**
     * The holder's static field is created when the holder class is first initialized, which the
     * JVM does once and under a lock. getInstance therefore returns the same object on every call.
     */
    public static abstract class SingletonHolder {
        private static final AppLifecycleSubject instance = new AppLifecycleSubject();

        public static AppLifecycleSubject getInstance() {
            return instance;
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * On the main thread the work runs before this method returns. From any other thread a new
     * main-looper Handler is created for each call and the work runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
