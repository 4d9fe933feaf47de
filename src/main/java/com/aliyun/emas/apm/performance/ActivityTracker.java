package com.aliyun.emas.apm.performance;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts each activity's frames from its creation to its destruction, once the SDK has started
 * with the performance component, and gives the frame stats of the time since it last resumed:
 * the difference of two snapshots.
 */
public final class ActivityTracker implements ActivityListener {
    private static final ActivityTracker instance = new ActivityTracker();

    private final Map<Activity, FrameStatsCollector> collectors = new ConcurrentHashMap<>();
    private final Map<Activity, FrameStatsCollector.FrameStats> resumed = new ConcurrentHashMap<>();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * Null when the activity's frames are not counted.
     */
    public FrameStatsCollector.FrameStats getFrameStats(Activity activity) {
        FrameStatsCollector collector = collectors.get(activity);
        FrameStatsCollector.FrameStats now = collector == null ? null : collector.snapshot();
        return now == null ? null : now.subtract(resumed.get(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, long timestamp) {
        if (ActivityDispatcher.shared().getCore() == null) {
            return;
        }
        FrameStatsCollector collector = new FrameStatsCollector();
        collector.startMonitoring(activity);
        collectors.put(activity, collector);
    }

    @Override
    public void onActivityResumed(Activity activity, long timestamp) {
        FrameStatsCollector collector = collectors.get(activity);
        FrameStatsCollector.FrameStats snapshot = collector == null ? null : collector.snapshot();
        if (snapshot != null) {
            resumed.put(activity, snapshot);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity, long timestamp) {
        FrameStatsCollector collector = collectors.remove(activity);
        resumed.remove(activity);
        if (collector != null) {
            collector.stopMonitoring(activity);
        }
    }
}
