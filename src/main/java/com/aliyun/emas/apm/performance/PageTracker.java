package com.aliyun.emas.apm.performance;

import android.app.Activity;

import com.aliyun.emas.apm.session.Event;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.util.SampleUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page event for each time an activity is shown: from its create (or its start or resume when
 * it comes back) to its pause, named by the activity's class, with the built-in spans "onCreate",
 * "onStart" and "onResume", the spans PageAnalysis adds, and the frame stats of the time it was
 * resumed. A paused page goes to the page session unless the "page" rule is off or samples it out.
 */
public final class PageTracker implements ActivityListener {
    private static final String TYPE_CUSTOM = "custom";
    private static final PageTracker instance = new PageTracker();

    private final Map<Activity, Page> pages = new ConcurrentHashMap<>();

    private PageTracker() {
    }

    public static PageTracker getInstance() {
        return instance;
    }

    /**
     * Ignored when the activity shows no page.
     */
    public void startSpan(Activity activity, String spanName, long timestamp) {
        Page page = pages.get(activity);
        if (page != null) {
            page.startSpan(spanName, TYPE_CUSTOM, timestamp);
        }
    }

    public void endSpan(Activity activity, String spanName, long timestamp) {
        Page page = pages.get(activity);
        if (page != null) {
            page.endSpan(spanName, TYPE_CUSTOM, timestamp);
        }
    }

    private Page open(Activity activity, long timestamp) {
        return pages.computeIfAbsent(activity, key -> new Page(key.getClass().getName(), timestamp));
    }

    @Override
    public void onActivityPreCreated(Activity activity, long timestamp) {
        open(activity, timestamp).startSpan("onCreate", timestamp);
    }

    @Override
    public void onActivityPostCreated(Activity activity, long timestamp) {
        open(activity, timestamp).endSpan("onCreate", timestamp);
    }

    @Override
    public void onActivityPreStarted(Activity activity, long timestamp) {
        open(activity, timestamp).startSpan("onStart", timestamp);
    }

    @Override
    public void onActivityPostStarted(Activity activity, long timestamp) {
        open(activity, timestamp).endSpan("onStart", timestamp);
    }

    @Override
    public void onActivityPreResumed(Activity activity, long timestamp) {
        open(activity, timestamp).startSpan("onResume", timestamp);
    }

    @Override
    public void onActivityPostResumed(Activity activity, long timestamp) {
        open(activity, timestamp).endSpan("onResume", timestamp);
    }

    @Override
    public void onActivityPaused(Activity activity, long timestamp) {
        Page page = pages.remove(activity);
        PerformanceController core = ActivityDispatcher.shared().getCore();
        if (page == null || core == null) {
            return;
        }
        EventRule rule = core.getSettingProvider().getEventRuleSync("page");
        double sampleRate = rule == null ? 1 : rule.getSampleRate();
        if (rule != null && !(rule.isEnable() && SampleUtils.INSTANCE.hitSample(sampleRate))) {
            return;
        }
        page.frameStats = ActivityTracker.getInstance().getFrameStats(activity);
        page.setEndTime(timestamp);
        core.getPageSession().persistEvent(page, sampleRate);
    }

    /**
     * An activity finished before it was shown leaves no page behind.
     */
    @Override
    public void onActivityDestroyed(Activity activity, long timestamp) {
        pages.remove(activity);
    }

    private static class Page extends Event {
        private FrameStatsCollector.FrameStats frameStats;

        Page(String name, long startTime) {
            super(name);
            setStartTime(startTime);
        }

        @Override
        public JSONObject getMetrics() throws JSONException {
            return frameStats == null ? null : new JSONObject().put("janky", frameStats.janky)
                    .put("severeJanky", frameStats.severeJanky).put("frozen", frameStats.frozen);
        }
    }
}
