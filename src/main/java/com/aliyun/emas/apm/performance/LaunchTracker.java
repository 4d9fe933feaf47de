package com.aliyun.emas.apm.performance;

import android.app.Activity;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.session.Event;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.util.SampleUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cold launch of this process, from the process start to the end of the first activity's
 * resume, or to the custom end when one is asked for. Its built-in stages are the activities'
 * "onCreate", "onStart" and "onResume" up to the end (each kept from its first start); stages and
 * attributes may be added until then. At the end it is reported once through the launch session,
 * unless the "startup" rule is off or samples it out.
 */
public final class LaunchTracker implements ActivityListener {
    private static final String TYPE_CUSTOM = "custom";

    private static final LaunchTracker instance = new LaunchTracker();

    private ColdLaunch launch = new ColdLaunch();

    private LaunchTracker() {
    }

    public static LaunchTracker getInstance() {
        return instance;
    }

    public synchronized void startStage(String stageName, long timestamp) {
        if (!launch.ended) {
            launch.startSpan(stageName, TYPE_CUSTOM, timestamp);
        }
    }

    public synchronized void endStage(String stageName, long timestamp) {
        if (!launch.ended) {
            launch.endSpan(stageName, TYPE_CUSTOM, timestamp);
        }
    }

    public synchronized void startBuiltInStage(String stageName, long timestamp) {
        if (!launch.ended) {
            launch.startSpan(stageName, timestamp);
        }
    }

    public synchronized void endBuiltInStage(String stageName, long timestamp) {
        if (!launch.ended) {
            launch.endSpan(stageName, timestamp);
        }
    }

    public synchronized void setBuiltInAttribute(String key, Object value) {
        launch.attributes.put(key, value);
    }

    /**
     * When set, the launch ends only at endColdLaunch or reportLaunchEnd.
     */
    public synchronized void setCustomColdLaunchEndTime(boolean isCustomColdLaunchEndTime) {
        launch.customEnd = isCustomColdLaunchEndTime;
    }

    public void endColdLaunch(long timestamp) {
        end(timestamp);
    }

    public void reportLaunchEnd() {
        end(System.currentTimeMillis());
    }

    @Override
    public void onActivityPreCreated(Activity activity, long timestamp) {
        startBuiltInStage("onCreate", timestamp);
    }

    @Override
    public void onActivityPostCreated(Activity activity, long timestamp) {
        endBuiltInStage("onCreate", timestamp);
    }

    @Override
    public void onActivityPreStarted(Activity activity, long timestamp) {
        startBuiltInStage("onStart", timestamp);
    }

    @Override
    public void onActivityPostStarted(Activity activity, long timestamp) {
        endBuiltInStage("onStart", timestamp);
    }

    @Override
    public void onActivityPreResumed(Activity activity, long timestamp) {
        startBuiltInStage("onResume", timestamp);
    }

    @Override
    public synchronized void onActivityPostResumed(Activity activity, long timestamp) {
        endBuiltInStage("onResume", timestamp);
        PerformanceController core = ActivityDispatcher.shared().getCore();
        if (!launch.customEnd && !(core != null && core.isCustomLaunchEnd())) {
            end(timestamp);
        }
    }

    /**
     * Only the first end counts; a launch that ends before the SDK has started is not reported.
     */
    private synchronized void end(long timestamp) {
        if (launch.ended) {
            return;
        }
        launch.ended = true;
        PerformanceController core = ActivityDispatcher.shared().getCore();
        if (core == null) {
            return;
        }
        EventRule rule = core.getSettingProvider().getEventRuleSync("startup");
        double sampleRate = rule == null ? 1 : rule.getSampleRate();
        if (rule != null && !(rule.isEnable() && SampleUtils.INSTANCE.hitSample(sampleRate))) {
            return;
        }
        launch.setStartTime(ApmContext.getInstance().get(StartupTime.class).getEpochMillis());
        launch.setEndTime(timestamp);
        core.getLaunchSession().persistEvent(launch, sampleRate);
    }

    private static class ColdLaunch extends Event {
        private final Map<String, Object> attributes = new HashMap<>();
        private boolean customEnd;
        private boolean ended;

        ColdLaunch() {
            super("coldLaunch");
        }

        @Override
        public JSONObject getAttributes() {
            return attributes.isEmpty() ? null : new JSONObject(attributes);
        }
    }
}
