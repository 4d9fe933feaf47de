/*
 * Turns activity lifecycle callbacks into foreground and background reports for one observer. A
 * resume cancels any pending check and reports foreground only if the app was in background. A
 * pause schedules a background report 500 ms later on the main looper, which the next resume
 * cancels. start reports foreground at once and registers the callbacks, while stop unregisters
 * them and drops the references.
 */
package com.alibaba.aoq.clientsdk.devicemonitor.appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes.AoqAppRunState;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes.AppStateInfo;

/**
 * Aoq app state monitor converts app foreground/background changes to {@link AoqDeviceMonitorTypes.AppStateInfo}.
 */
public class AoqAppStateMonitor {
    public interface Observer {
        void onAppStateChanged(@NonNull AoqDeviceMonitorTypes.AppStateInfo appState);
    }

    private static final long BACKGROUND_DEBOUNCE_MS = 500L;

    private Application application;
    private Observer observer;

    boolean started = false;
    boolean isForeground = true;

    /**
     * Posts to the main looper, where lifecycle callbacks also run, so the flag and the pending
     * runnable are only touched on that thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable pendingBackgroundCheck;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable android.os.Bundle savedInstanceState) {}

                @Override
                public void onActivityStarted(@NonNull Activity activity) {}

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    cancelPendingCheck();
                    if (!isForeground) {
                        isForeground = true;
                        notifyStateChanged(AoqAppRunState.AoqAppRunStateForeground);
                    }
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // Example: activity A pauses at 0 ms and B resumes at 100 ms, so the check is
                    // removed and nothing is reported. If no resume arrives within 500 ms,
                    // background is reported once.
                    cancelPendingCheck();
                    // Delay the background report so a quick switch between activities is not seen as background.
                    pendingBackgroundCheck = () -> {
                        // started is checked again because the check may fire after the monitor
                        // has stopped.
                        if (isForeground && started) {
                            isForeground = false;
                            notifyStateChanged(AoqAppRunState.AoqAppRunStateBackground);
                        }
                    };
                    mainHandler.postDelayed(pendingBackgroundCheck, BACKGROUND_DEBOUNCE_MS);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {}

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull android.os.Bundle outState) {}

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {}
            };

    final void cancelPendingCheck() {
        if (pendingBackgroundCheck != null) {
            mainHandler.removeCallbacks(pendingBackgroundCheck);
            pendingBackgroundCheck = null;
        }
    }

    final void notifyStateChanged(@NonNull AoqAppRunState newState) {
        if (observer != null) {
            observer.onAppStateChanged(new AppStateInfo(newState));
        }
    }

    /** Returns current app state snapshot. */
    @NonNull
    public AppStateInfo getCurrentState() {
        // A new snapshot built from the flag; after stop it keeps the last known state.
        return new AppStateInfo(isForeground ? AoqAppRunState.AoqAppRunStateForeground : AoqAppRunState.AoqAppRunStateBackground);
    }

    /**
     * Starts monitoring app foreground/background changes.
     * If already started, the previous monitoring is stopped first.
     */
    public void start(@NonNull Application application, @NonNull Observer observer) {
        // Stopping first ensures the same callbacks object is not registered twice.
        if (started) {
            stop();
        }
        this.application = application;
        this.observer = observer;
        this.started = true;
        // The app is assumed to be in foreground when monitoring begins, and that state is
        // reported before any activity callback arrives.
        this.isForeground = true;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        observer.onAppStateChanged(new AppStateInfo(AoqAppRunState.AoqAppRunStateForeground));
    }

    /** Stops monitor and releases strong references. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        cancelPendingCheck();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // With the observer cleared, later calls to notifyStateChanged do nothing.
        observer = null;
        application = null;
    }
}
