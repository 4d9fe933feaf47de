package com.aliyun.emas.apm.performance;

import android.content.Context;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

/**
 * The launch session (".perf.launch"): a launch is reported as soon as it is kept. Its upload is
 * built as the page session's is, under its own event id.
 */
public class LaunchSessionController extends PageSessionController {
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

    @NonNull
    @Override
    public String getEventId() {
        return "startup";
    }
}
