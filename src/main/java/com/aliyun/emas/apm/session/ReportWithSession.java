package com.aliyun.emas.apm.session;

import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.DeviceInfo;
import com.aliyun.emas.apm.report.Sdk;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored report read back for upload: the session's events, and what it was recorded with.
 */
public class ReportWithSession {
    public final File reportFile;
    /**
     * The whole stored report; its "events" are the session's events in the order they came.
     */
    public final JSONObject report;
    public final long start;
    public final Sdk sdk;
    public final AppInfo appInfo;
    public final double sampleRate;
    public final String launchSession;
    /**
     * Not stored: the reporter fills in the device at upload.
     */
    public final DeviceInfo deviceInfo = null;
    public final JSONObject user;

    ReportWithSession(File reportFile, JSONObject report) throws JSONException {
        this.reportFile = reportFile;
        this.report = report;
        start = report.getLong("start");
        sdk = Sdk.Companion.fromJson(report.getJSONObject("sdk"));
        appInfo = AppInfo.Companion.fromJson(report.getJSONObject("app"));
        sampleRate = report.getDouble("sampleRate");
        launchSession = report.getString("launchSession");
        user = report.getJSONObject("user");
    }
}
