/*
 * Stores analytics sessions on disk in each session's folder from SessionStore. persistEvent
 * appends one JSON object per line to "events" and reports when the controller's threshold is
 * reached, and persistSessionInfo overwrites "info". finalizeSession then merges the two, lets the
 * controller add its part and writes the result to the reports directory under the session id.
 * getReports reads the report files back, sorted by name, as ReportWithSession objects for upload.
 * All file I/O is UTF-8, and errors are logged rather than thrown.
 */
package com.aliyun.emas.apm.session;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.SessionStore;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each session's events (a JSON line each) and its info in the session's folder, and turns
 * a finished session into a report file: the info with the events, read back by getReports.
 */
public class ReportStore {
    private static final String EVENTS_FILE = "events";
    private static final String INFO_FILE = "info";

    private final Context context;
    private final ApmOptions options;
    private final SessionStore sessionStore;
    private final ApmSession apmSession;
    private final StartupTime startupTime;
    private final Logger logger;
    private final SessionController controller;

    public ReportStore(Context context, ApmOptions options, SessionStore sessionStore, ApmSession apmSession,
                       StartupTime startupTime, Logger logger, SessionController controller) {
        this.context = context;
        this.options = options;
        this.sessionStore = sessionStore;
        this.apmSession = apmSession;
        this.startupTime = startupTime;
        this.logger = logger;
        this.controller = controller;
    }

    /**
     * Appends the event; true once the session holds the controller's report threshold of events.
     */
    public boolean persistEvent(String eventName, String sessionId, JSONObject eventData) {
        // The events file lives in the session folder; the first append creates it, and hasEvents
        // checks for exactly that.
        File events = new File(sessionStore.getSessionFile(sessionId), EVENTS_FILE);
        try {
            // Each event takes one line: JSONObject's compact text holds no raw newline, so
            // readLines splits the events back exactly.
            write(events, eventData + "\n", true);
            // The count comes from rereading the whole file on each call; with a threshold of 5,
            // this returns true on the fifth event and on every later one.
            return readLines(events).size() >= controller.getReportThreshold();
        } catch (IOException e) {
            logger.e("persist " + eventName + " event failed", e);
            // A failed write is reported as the threshold not being reached.
            return false;
        }
    }

    /**
     * Writes what the session's report carries beside its events: the launch and its session, the
     * SDK, the app, the sample rate and the user (empty when there is none).
     */
    public void persistSessionInfo(String eventName, String sessionId, String userId, String userNick,
                                   double sampleRate) {
        try {
            JSONObject user = new JSONObject();
            // The user object stays an empty {} unless the id or the nick is non-empty.
            if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(userNick)) {
                // A missing half becomes "": id "u1" with a null nick gives {"id":"u1","nick":""}.
                user.put("id", userId == null ? "" : userId).put("nick", userNick == null ? "" : userNick);
            }
            AppInfo app = new AppInfo(context.getPackageName(), AppUtils.INSTANCE.getVersionName(context),
                    AppUtils.INSTANCE.getVersionCode(context), options.getChannel());
            JSONObject info = new JSONObject()
                    .put("start", startupTime.getEpochMillis())
                    .put("launchSession", apmSession.getSessionId())
                    .put("sdk", controller.getSdk().toJson())
                    .put("app", app.toJson())
                    .put("sampleRate", sampleRate)
                    .put("user", user);
            // The file is overwritten, not appended to, so a later call replaces the whole info.
            write(new File(sessionStore.getSessionFile(sessionId), INFO_FILE), info.toString(), false);
        } catch (JSONException | IOException e) {
            logger.e("persist " + eventName + " session info failed", e);
        }
    }

    public boolean hasEvents(String sessionId) {
        return new File(sessionStore.getSessionFile(sessionId), EVENTS_FILE).exists();
    }

    /**
     * Writes the session's report, after the controller has added its part; a session without
     * events or info gives none.
     */
    public void finalizeSession(String sessionId) {
        File session = sessionStore.getSessionFile(sessionId);
        File events = new File(session, EVENTS_FILE);
        File info = new File(session, INFO_FILE);
        // If either file is missing, nothing is written and the session's files are left as they
        // are.
        if (!events.exists() || !info.exists()) {
            return;
        }
        try {
            // The info object is the base, so the report carries its keys at the top level beside
            // "events".
            JSONObject report = new JSONObject(readText(info));
            JSONArray array = new JSONArray();
            // Lines are parsed in file order, so the array keeps the order in which events
            // arrived; one malformed line aborts the whole report.
            for (String line : readLines(events)) {
                array.put(new JSONObject(line));
            }
            report.put("events", array);
            // This runs before the write, so the controller's additions are part of the stored
            // report.
            controller.persistAppExecution(report);
            // The report is named by session id; finalizing the same session again overwrites it.
            write(new File(sessionStore.getReportsDir(), sessionId), report.toString(), false);
        } catch (JSONException | IOException e) {
            logger.e("finalize session " + sessionId + " failed", e);
        }
    }

    public boolean hasReports() {
        String[] names = sessionStore.getReportsDir().list();
        // list() returns null when the directory is missing or unreadable, which counts as no
        // reports.
        return names != null && names.length > 0;
    }

    /**
     * Oldest session first. A report that does not parse is deleted; one that cannot be read now
     * is left for a later pass.
     */
    public List<ReportWithSession> getReports() {
        List<ReportWithSession> reports = new ArrayList<>();
        File[] files = sessionStore.getReportsDir().listFiles();
        if (files == null) {
            return reports;
        }
        // Files sort by path name, so reports come back in session id order.
        Arrays.sort(files);
        for (File file : files) {
            try {
                reports.add(new ReportWithSession(file, new JSONObject(readText(file))));
            } catch (JSONException e) {
                logger.e("drop unreadable report " + file.getName(), e);
                file.delete();
            } catch (IOException e) {
                logger.e("read report " + file.getName() + " failed", e);
            }
        }
        return reports;
    }

    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // readLine strips the line terminators.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String readText(File file) throws IOException {
        // Lines are joined with "\n", so a trailing newline is dropped; JSON parsing is
        // unaffected.
        return TextUtils.join("\n", readLines(file));
    }

    private static void write(File file, String text, boolean append) throws IOException {
        // With append false, an existing file is truncated first; try-with-resources closes the
        // stream even when the write fails.
        try (OutputStream output = new FileOutputStream(file, append)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
