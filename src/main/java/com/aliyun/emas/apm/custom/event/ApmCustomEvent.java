package com.aliyun.emas.apm.custom.event;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.session.Event;
import com.aliyun.emas.apm.session.ReportWithSession;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.SampleUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom events, kept in the session store ".custom.event" and reported with their session. The
 * session closes when the app goes to the background, every minute in the foreground, on a change
 * of user, and once it holds the report threshold of events.
 */
public class ApmCustomEvent extends SessionController implements ReportTrigger {
    private static final String EVENT_ID = "custom";

    ApmCustomEvent(ApmOptions options, ApmSession session, StartupTime startupTime, Logger logger,
                   Reporter reporter, SettingProvider settingProvider, ExecutorService executor) {
        super(options.getApplication(), options, session, startupTime, ".custom.event", logger, reporter,
                settingProvider, executor);
        reporter.addReportTrigger(this);
    }

    /**
     * Dimensions are the event's custom attributes and metrics its custom metrics; either may be
     * null. Nothing is kept before the SDK starts with ApmCustomEventComponent, nor when the
     * settings' "custom" rule is off or samples the event out; without that rule every event is
     * kept. An event with a metric that is not a finite number is dropped.
     */
    public static void addEvent(@NonNull String key, @Nullable Map<String, String> dimensions,
                                @Nullable Map<String, Double> metrics) {
        ApmContext context = ApmContext.getInstance();
        ApmCustomEvent customEvent = context == null ? null : context.get(ApmCustomEvent.class);
        if (customEvent == null) {
            return;
        }
        EventRule rule = customEvent.mSettingProvider.getEventRuleSync(EVENT_ID);
        double sampleRate = rule == null ? 1 : rule.getSampleRate();
        if (rule != null && !(rule.isEnable() && SampleUtils.INSTANCE.hitSample(sampleRate))) {
            return;
        }
        Event event = new Event(key, EVENT_ID) {
            @Override
            public JSONObject getCustomAttributes() {
                return dimensions == null ? null : new JSONObject(dimensions);
            }

            @Override
            public JSONObject getCustomMetrics() throws JSONException {
                if (metrics == null) {
                    return null;
                }
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Double> metric : metrics.entrySet()) {
                    json.put(metric.getKey(), metric.getValue());
                }
                return json;
            }
        };
        long now = System.currentTimeMillis();
        event.setStartTime(now);
        event.setEndTime(now);
        customEvent.persistEvent(event, sampleRate);
    }

    /**
     * The session's own info is all a custom event report needs.
     */
    @Override
    public void persistAppExecution(@NonNull JSONObject report) {
    }

    @NonNull
    @Override
    public String getEventId() {
        return EVENT_ID;
    }

    @NonNull
    @Override
    public Sdk getSdk() {
        return new Sdk("1.9.0", "apm");
    }

    @Nullable
    @Override
    public JSONObject generatePayload(@NonNull ReportWithSession session) {
        try {
            return new JSONObject().put("events", session.report.getJSONArray("events"));
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String name() {
        return EVENT_ID;
    }

    @Override
    public void onReportTrigger(@NonNull TriggerType triggerType) {
        if (triggerType != TriggerType.SWITCHING_FG) {
            closeSession();
        }
    }
}
