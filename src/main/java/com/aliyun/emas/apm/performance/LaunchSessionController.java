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
 * The launch session (".perf.launch"): a launch is reported as soon as it is kept.
 */
public class LaunchSessionController extends SessionController {
    public LaunchSessionController(Context context, ApmOptions options, ApmSession session, StartupTime startupTime,
                                   String name, Logger logger, Reporter reporter, SettingProvider settingProvider,
                                   ExecutorService executor) {
        super(context, options, session, startupTime, name, logger, reporter, settingProvider, executor);
    }

    /**
     * One launch a process: its session is closed and reported at once.
     */
    @Override
    public int getReportThreshold() {
        return 1;
    }

    @Override
    public void persistAppExecution(@NonNull JSONObject report) {
    }

    @NonNull
    @Override
    public String getEventId() {
        return "startup";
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
            return new JSONObject().put("events", session.report.getJSONArray("events"));
        } catch (JSONException e) {
            return null;
        }
    }
}
