/*
 * Fans each activity lifecycle event, with the timestamp supplied by the caller, out to the
 * launch, page and activity trackers in that fixed order. Only one instance exists, built by
 * Holder. It also carries the PerformanceController, which the controller registers during its
 * init, so code holding only the dispatcher can reach it. The listener list is filled in the
 * constructor and never changed, so dispatching needs no locking on it.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityDispatcher implements ActivityListener {
    /**
     * Raw list of ActivityListener objects; each callback casts the elements back, so only
     * ActivityListener instances may be added.
     */
    private final List listeners = new ArrayList();

    private PerformanceController core;

    /**
     * Private so that the Holder instance is the only one, which means the trackers' getInstance
     * calls here run once.
     */
    private ActivityDispatcher() {
        this.listeners.add(LaunchTracker.getInstance());
        this.listeners.add(PageTracker.getInstance());
        this.listeners.add(ActivityTracker.getInstance());
    }

    public static ActivityDispatcher shared() {
        return Holder.getInstance();
    }

    /**
     * PerformanceController.init sets this; until then getCore returns null, and a second
     * controller would replace the first.
     */
    public void setCore(PerformanceController core) {
        this.core = core;
    }

    public PerformanceController getCore() {
        return this.core;
    }

    @Override
    public void onActivityCreated(Activity activity, long timestamp) {
        // Every callback in this class follows this pattern. A listener that throws stops delivery
        // to the listeners after it, so an exception in LaunchTracker also hides the event from
        // PageTracker and ActivityTracker.
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityCreated(activity, timestamp);
        }

    }

    @Override
    public void onActivityStarted(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityStarted(activity, timestamp);
        }

    }

    @Override
    public void onActivityResumed(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityResumed(activity, timestamp);
        }

    }

    @Override
    public void onActivityPaused(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPaused(activity, timestamp);
        }

    }

    @Override
    public void onActivityStopped(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityStopped(activity, timestamp);
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivitySaveInstanceState(activity, timestamp);
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityDestroyed(activity, timestamp);
        }

    }

    /**
     * The pre and post variants are forwarded in the same way as the main callbacks, with the same
     * listener order.
     */
    @Override
    public void onActivityPreCreated(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPreCreated(activity, timestamp);
        }

    }

    @Override
    public void onActivityPostCreated(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPostCreated(activity, timestamp);
        }

    }

    @Override
    public void onActivityPreStarted(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPreStarted(activity, timestamp);
        }

    }

    @Override
    public void onActivityPostStarted(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPostStarted(activity, timestamp);
        }

    }

    @Override
    public void onActivityPreResumed(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPreResumed(activity, timestamp);
        }

    }

    @Override
    public void onActivityPostResumed(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPostResumed(activity, timestamp);
        }

    }

    @Override
    public void onActivityPrePaused(Activity activity, long timestamp) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ActivityListener pl = (ActivityListener) iterator.next();
            pl.onActivityPrePaused(activity, timestamp);
        }

    }

    public abstract static class Holder {
        /**
         * The JVM initializes Holder on first access, so the instance is built lazily and exactly
         * once, even when several threads call shared() at the same time.
         */
        private static final ActivityDispatcher instance = new ActivityDispatcher();

        public static ActivityDispatcher getInstance() {
            return instance;
        }
    }
}
