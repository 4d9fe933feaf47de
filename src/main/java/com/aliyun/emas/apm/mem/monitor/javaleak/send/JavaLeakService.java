/*
 * Sends Java leak reports that are stored as JSON files in the leak report directory through the
 * monitor's reporter, as background work queued by Companion.enqueue. onHandleWork lists the
 * regular files, can drop the file named after the given session, parses each remaining file into
 * a ReportData and hands it to the reporter. A file is deleted when its JSON is malformed, or
 * through deleteSentReport once the reporter's result reports success. Failed sends stay on disk,
 * so the next run lists them again.
 */
package com.aliyun.emas.apm.mem.monitor.javaleak.send;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aliyun.emas.apm.mem.monitor.FileStore;
import com.aliyun.emas.apm.mem.monitor.JavaMemMonitor;
import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;

import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.ApiResult;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class JavaLeakService extends JobIntentService {
    /**
     * JobIntentService requires all work enqueued for this class to use the same job id, so this
     * value must not change between calls.
     */
    private static final int JOB_ID = 6191610;
    private static final String EXTRA_SESSION_ID = "extra_sessionId";
    private static final String EXTRA_SEND_OLD = "extra_send_old";

    public static final Companion Companion = new Companion();
    @Override
    public void onHandleWork(Intent intent) {
        Reporter reporter = JavaMemMonitor.getInstance().getReporter();

        // Without a reporter nothing is read or deleted, so stored reports wait for a later run.
        if (reporter != null) {
            File reportDir = new FileStore(getApplicationContext()).getJavaLeakReportDir();

            boolean sendOld = intent.getBooleanExtra(EXTRA_SEND_OLD, false);
            String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);

            // listFiles returns null when the directory is missing or can't be read; validReports
            // then stays null and the sending loop is skipped.
            File[] reports = reportDir.listFiles();

            List<File> validReports = null;

            if (reports != null) {
                List<File> realFiles = new ArrayList<>();

                for (File report : reports) {
                    if (report.isFile()) {
                        realFiles.add(report);
                    }
                }

                validReports = new ArrayList();

                // With sendOld false every regular file is kept, including the given session's own
                // file; a null sessionId never matches, because file names are never null.
                for (File file : realFiles) {
                    // when sending old reports, those of the given session are left out
                    if (sendOld && Objects.equals(FilesKt.getNameWithoutExtension(file), sessionId)) {
                        continue;
                    }

                    validReports.add(file);
                }
            }

            if (validReports != null) {
                Iterator<File> it = validReports.iterator();

                while (it.hasNext()) {
                    File file = it.next();
                    try {
                        String content = FilesKt.readText(file, Charsets.UTF_8);

                        // If any of payload, eventTime, sampleRate, sdk or app is missing or has
                        // the wrong type, a JSONException is thrown and the catch below deletes
                        // the file.
                        JSONObject json = new JSONObject(content);
                        JSONObject payload = json.getJSONObject("payload");
                        long eventTime = json.getLong("eventTime");
                        double sampleRate = json.getDouble("sampleRate");
                        JSONObject sdkJson = json.getJSONObject("sdk");
                        JSONObject appJson = json.getJSONObject("app");
                        // launchTime falls back to eventTime only when the key is absent; a key
                        // that is present but not numeric becomes 0 through optLong.
                        Long launchTime = json.has("launchTime") ? json.optLong("launchTime") : eventTime;

                        // the trailing arguments leave the remaining fields at their defaults
                        ReportData reportData = new ReportData(
                                FilesKt.getExtension(file),
                                eventTime,
                                launchTime,
                                payload,
                                Sdk.Companion.fromJson(sdkJson),
                                AppInfo.Companion.fromJson(appJson),
                                (float) sampleRate,
                                FilesKt.getNameWithoutExtension(file),
                                file,
                                null,
                                null,
                                false,
                                null
                        );
                        // The file name is split into extension and base name for the report, so
                        // s1.leak gives leak and s1. The send completes asynchronously, and the
                        // file is only deleted from the completion listener.
                        reporter.report(reportData).addOnCompleteListener(JavaLeakService::deleteSentReport);
                    } catch (JSONException e) {
                        // A file that isn't valid report JSON can never be sent, so it is removed
                        // rather than parsed again on every run.
                        file.delete();
                    }
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        // applies the default arguments: an empty session id and sendOld false
        public static void enqueue$default(Companion companion, Context context, String sessionId, boolean sendOld,
                int mask, Object marker) {
            // Bit 2 of mask selects the sessionId default and bit 4 selects the sendOld default,
            // so mask 6 becomes enqueue(context, "", false); marker is ignored.
            companion.enqueue(context, (mask & 2) != 0 ? "" : sessionId, (mask & 4) != 0 ? false : sendOld);
        }

        /**
         * Packs the session id and the flag into the intent extras that onHandleWork reads back.
         */
        public final void enqueue(Context context, String sessionId, boolean sendOld) {
            Intent intent = new Intent(context, JavaLeakService.class);
            intent.putExtra(JavaLeakService.EXTRA_SESSION_ID, sessionId);
            intent.putExtra(JavaLeakService.EXTRA_SEND_OLD, sendOld);
            JobIntentService.enqueueWork(context, JavaLeakService.class, JavaLeakService.JOB_ID, intent);
        }
    }

    private static final Unit deleteSentReport(ApiResult it) {
        // Only a successful send deletes the file, and a failed one stays for the next run of
        // onHandleWork. Returning Unit lets this method serve as the Kotlin-typed completion
        // listener.
        if (((ReportData) it.getResult()).getSuccess()) {
            File file = ((ReportData) it.getResult()).getFile();
            if (file != null) {
                file.delete();
            }
        }

        return Unit.INSTANCE;
    }
}
