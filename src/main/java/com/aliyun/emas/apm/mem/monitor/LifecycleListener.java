package com.aliyun.emas.apm.mem.monitor;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.lifecycle.LifecycleObserver;

/**
 * Pauses the monitor's memory problem checks while the app is in the background.
 */
public class LifecycleListener implements LifecycleObserver {
    private final JavaMemMonitor monitor;

    public LifecycleListener(JavaMemMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onForeground(@NonNull Activity activity) {
        monitor.scheduleMemCheck();
    }

    @Override
    public void onBackground(@NonNull Activity activity) {
        monitor.removeMemCheck();
    }
}
