/*
 * Supplies the page session's settings to the shared session machinery: the event id and SDK name
 * of its uploads, an app-execution hook that keeps nothing, and a payload cut down to the report's
 * event list. LaunchSessionController reuses all of it and changes only the event id and the
 * report threshold.
 */
package com.aliyun.emas.apm.performance;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.session.ReportWithSession;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page session (".perf.page"): its pages are reported when PerformanceController closes it, on
 * the app going to the background and on the "page" rule's period, or once it holds 8 pages.
 */
public class PageSessionController extends SessionController {
    public PageSessionController(Context context, ApmOptions options, ApmSession session, StartupTime startupTime,
                                 String name, Logger logger, Reporter reporter, SettingProvider settingProvider,
                                 ExecutorService executor) {
        super(context, options, session, startupTime, name, logger, reporter, settingProvider, executor);
    }

    /**
     * Left empty, so nothing of the app's run is persisted for this session or its subclasses.
     */
    @Override
    public void persistAppExecution(@NonNull JSONObject report) {
    }

    @NonNull
    @Override
    public String getEventId() {
        return "page";
    }

    @NonNull
    @Override
    public Sdk getSdk() {
        return new Sdk("2.7.0", "ApmPerformance");
    }

    @Nullable
    @Override
    public JSONObject generatePayload(@NonNull ReportWithSession session) {
        try {
            // Only the events array is sent, and every other field of the report is dropped. A
            // report without an "events" array makes getJSONArray throw, and null is then
            // returned.
            return new JSONObject().put("events", session.report.getJSONArray("events"));
        } catch (JSONException e) {
            return null;
        }
    }
}
