package com.aliyun.emas.apm.session;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.CustomKeyValues;
import com.aliyun.emas.apm.SessionStore;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.UserInfo;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.ProductSessionId;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.ApiResult;

/**
 * Controls the data collection and reporting for the caller through this
 * given object.
 */
public abstract class SessionController {

    // Used for locking
    private final Object lock = new Object();

    // 7 days expiration period for reports
    private static final long maxReportAgeMillis = TimeUnit.DAYS.toMillis(7L);

    // The executor service for work done in the session controller
    private final ExecutorService executor;

    // Keeps track of persisted data collection sessions.
    private final SessionStore sessionStore;

    private final ReportStore reportStore;

    private final Reporter reporter;
    protected final SettingProvider mSettingProvider;
    private final Logger logger;


    private String userId;
    private String userNick;

    public SessionController(
            @NonNull Context context,
            @NonNull ApmOptions apmOptions,
            @NonNull ApmSession apmSession,
            @NonNull StartupTime startupTime,
            @NonNull String storeName,
            @NonNull final Logger logger,
            @NonNull Reporter reporter,
            @NonNull SettingProvider settingProvider,
            @NonNull ExecutorService executor) {

        this.reporter = reporter;
        this.executor = executor;
        this.mSettingProvider = settingProvider;
        this.logger = logger;
        sessionStore = new SessionStore(context, storeName);
        reportStore = new ReportStore(context, apmOptions, sessionStore, apmSession, startupTime, logger, this);

        // grabs any cached userId and buffers to set it on new Report objects later
        UserInfo userInfo = UserInfo.INSTANCE;
        userId = userInfo.getUserId();
        userNick = userInfo.getUserNick();

        // Creates a fresh session before the background cleanup below. The latest id (greatest in
        // string order) is excluded from that cleanup, so older sessions are finalized and this
        // one stays open.
        updateSessionId();
        this.executor.execute(() -> {
            // The lock is also taken inside reportPreviousSessions. Java monitors are reentrant,
            // so the nested synchronized does not block.
            synchronized (lock) {
                reportPreviousSessions();
            }
        });
    }


    // ==================== 声明周期 ======================


    public abstract void persistAppExecution(@NonNull JSONObject report);

    /**
     *  获取事件名
     *
     * */
    @NonNull
    public abstract String getEventId();


    /**
     *  获取上报 sdk
     *
     * */
    @NonNull
    public abstract Sdk getSdk();


    /**
     *  Builds the payload for the given report, or null to skip it.
     *
     * */
    @Nullable
    public abstract JSONObject generatePayload(@NonNull ReportWithSession session);

    /**
     * Closes the current session and submits pending reports.
     */
    public void closeSession() {
        executor.execute(() -> {
            synchronized (lock) {
                finishSession();
            }
        });
    }



    // ==================== report 上报相关操作 ======================

    public int getReportThreshold(){
        // Fixed at 8 here. Subclasses may override it.
        return 8;
    }


    /*
     * 持久化 上报事件数据
     * */
    public void persistEvent(@NonNull Event event, double sample) {

        // Global attributes are attached on the caller's thread, before the work moves to the
        // executor.
        event.setGlobalAttributes(CustomKeyValues.getInstance().getCachedCustomKeyValues());
        try {
            // On a JSON failure the event is only logged and then dropped.
            persistEvent(event.getName(), event.toJson(), sample);
        } catch (JSONException e) {
            logger.d("persist " + event.getName() + " event failed", e);
        }
    }

    /**
     * Cache data that will appear in subsequent reports.
     *
     * @param eventName The eventName persisted.
     * @param eventData The eventData persisted.
     */
    public void persistEvent(@NonNull final String eventName, @NonNull final JSONObject eventData, double sampleRate) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // 用户变化时，先结束当前 session 并上报

                    UserInfo userInfo = UserInfo.INSTANCE;
                    String curUserId = userInfo.getUserId();
                    String curUserNick = userInfo.getUserNick();
                    // On a user change, older sessions are finalized first, so the new event does
                    // not land in a session recorded for the previous user.
                    if (isUserChanged(curUserId, curUserNick)) {

                        if (cleanupSessions(false)) {
                            updateSessionId();
                        }
                        reportPendingSessions();
                    }

                    logger.d("persist " + eventName + ":" + eventData);

                    // A true result means the store wants the session flushed now. This is handled
                    // after the session info is written.
                    boolean result = reportStore.persistEvent(eventName, getLatestSessionId(), eventData);


                    // The user fields are updated only after the change check and before
                    // persistSessionInfo, so the session info carries the current user.
                    userId = curUserId;
                    userNick = curUserNick;
                    // Under the lock nothing changes the session set in between, so this is the
                    // same id the event was stored under.
                    reportStore.persistSessionInfo(eventName, getLatestSessionId(), userId, userNick, sampleRate);

                    // if the store asks for it, clean the session and report
                    if (result ) {
                        if (cleanupSessions(false)) {
                            updateSessionId();
                        }
                        reportPendingSessions();
                    }
                }
            }
        });
    }



    // ==================== 支持的一些操作相关 ======================

    private String getLatestSessionId() {
        SortedSet<String> sortedSessions = getSortedSessionIds();

        if (!sortedSessions.isEmpty()) {
            // The set is descending, so first() is the greatest id, which is taken as the current
            // session.
            return sortedSessions.first();
        }

        // Returns null when no session exists yet.
        return null;
    }

    private void updateSessionId(){
        String sessionId =(new ProductSessionId()).getSessionId();
        sessionStore.getSessionFile(sessionId);
    }

    /**
     * Gets all session ids sorted in descending order.
     */
    private SortedSet<String> getSortedSessionIds() {
        // Fetch all open sessions
        Set<String> sessions = sessionStore.getSessionIds();
        // descendingSet is a view over a new TreeSet. Removing from it in cleanupSessions leaves
        // the store untouched.
        SortedSet<String> sortedSessionIds = new TreeSet<>(sessions).descendingSet();
        return sortedSessionIds;
    }

    /**
     * Cleanup sessions stored in store.
     *
     * @param excludeCurrent When exclude current, we won't update session id after this call.
     * @return true if the current session was not excluded and was not kept as an empty
     * current session, false otherwise.
     */
    private boolean cleanupSessions(boolean excludeCurrent) {
        SortedSet<String> sortedSessionIds = getSortedSessionIds();

        boolean includesCurrentSession = false;
        // If the store is empty the latest id is null. The loop then does nothing and the method
        // returns true unless excludeCurrent is set.
        String latestSessionId =  getLatestSessionId();

        // Exclude the current session from the cleanup when requested.
        if(excludeCurrent && latestSessionId != null) {
            sortedSessionIds.remove(latestSessionId);
        }
        for (String sessionId : sortedSessionIds) {

            // The latest session is skipped only while it has no events. Once it holds events, it
            // is finalized and deleted like any older session.
            if(isSameSession(latestSessionId, sessionId)) {
                //this is our current session, let it continue to grow
                includesCurrentSession = true;
                continue;
            }

            // Check if this session is too old to send.
            boolean deleteSessionDueToAge = sessionIsTooOld(sessionId);
            if (deleteSessionDueToAge) {
                //delete all session related information
                sessionStore.deleteSession(sessionId);
                continue;
            }

            // The session is finalized into reports before its session data is deleted.
            reportStore.finalizeSession(sessionId);
            sessionStore.deleteSession(sessionId);
        }


        // True tells the caller to start a new session. It is always false when excludeCurrent is
        // set.
        return !excludeCurrent && !includesCurrentSession;
    }

    private boolean isUserChanged(String newUserId, String newUserNick) {

        return !TextUtils.equals(userId, newUserId) || !TextUtils.equals(userNick, newUserNick);
    }

    private boolean sessionIsTooOld(String sessionId) {
        //check times
        long sessionFileLastModifiedTime = sessionStore.getSessionFile(sessionId).lastModified();
        // A lastModified of 0 never counts as too old. Example: 7 days is 604,800,000 ms, so a
        // file touched 8 days ago is dropped.
        return sessionFileLastModifiedTime > 0
                && (System.currentTimeMillis() - sessionFileLastModifiedTime) > maxReportAgeMillis;
    }

    /**
     * Cleans up the previous sessions and submits the pending reports.
     */
    private void reportPreviousSessions() {
        synchronized (lock) {

            cleanupSessions(true);

            reportPendingSessions();
        }

    }

    /**
     * Paths whose upload is still in flight, so repeated passes do not submit the same file twice.
     * The set is synchronized because onReportComplete updates it on the executor without holding
     * the lock.
     */
    private final Set pendingReportPaths = Collections.synchronizedSet(new HashSet());

    private void reportPendingSessions() {
        if (!reportStore.hasReports()) {
            return;
        }

        List<ReportWithSession> reportWithSessionList =  reportStore.getReports();

        for (ReportWithSession reportWithSession : reportWithSessionList) {
            File reportFile = reportWithSession.reportFile;

            // Missing or already deleted report files are skipped.
            if (!(reportFile != null && reportFile.exists())) {
                continue;
            }

            // A null payload skips the report after the age check, so an expired one is still
            // deleted.
            JSONObject payload = generatePayload(reportWithSession);

            long reportTimestamp = reportWithSession.reportFile.lastModified();

            // Reports older than 7 days are deleted instead of sent.
            if (reportTimestamp > 0 &&
                    (System.currentTimeMillis() - reportTimestamp) > maxReportAgeMillis) {
                // Delete report by directly deleting its file, since it will not be submitted.
                reportWithSession.reportFile.delete();
                continue;
            }
            if(payload == null) {
                continue;
            }

            String reportPath = reportWithSession.reportFile.getAbsolutePath();
            // add returns false when the path is already pending.
            boolean pending = this.pendingReportPaths.add(reportPath);
            if (!pending) {
                continue;
            }
            ApiResult<ReportData> reportTask = reporter.report(
                    new ReportData(
                            getEventId(),
                            System.currentTimeMillis(),
                            reportWithSession.start,
                            payload,
                            reportWithSession.sdk,
                            reportWithSession.appInfo,
                            (float) reportWithSession.sampleRate,
                            reportWithSession.launchSession,
                            reportWithSession.reportFile,
                            reportWithSession.deviceInfo,
                            null,
                            false,
                            reportWithSession.user));

            // Completion runs on the executor outside the lock. Only the pending set is touched
            // there.
            reportTask.addOnCompleteListener(executor, (ApiResult<ReportData> task) -> {
                onReportComplete(reportPath, task);
            });
        }

    }

    /**
     * 判定是否是相同 session
     *
     * @param latestSessionId curLatest session
     * @param sessionId       the Session we compare
     */
    private boolean isSameSession(String latestSessionId, String sessionId) {
        // 一致，而且尚未产生任何实际数据
        return latestSessionId != null
                && latestSessionId.equals(sessionId)
                && !reportStore.hasEvents(sessionId);
    }

    /**
     * Ends the session currently being tracked and submits the pending reports.
     */
    private void finishSession() {

        synchronized (lock) {
            //mark as finished
            if (cleanupSessions(false)) {
                updateSessionId();
            }
            reportPendingSessions();
        }

    }

    /**
     * Checks the task resulting from an asynchronous report enqueue operation.
     */
    private void onReportComplete(String reportPath, ApiResult<ReportData> task) {
        // The file is deleted only on a fully successful upload. Otherwise it stays for a later
        // pass.
        if (task.isSuccessful() && task.getResult() != null && task.getResult().getSuccess()) {
            File file = task.getResult().getFile();
            if (file != null) {
                file.delete();
            }
        }

        // The path is always released, so a failed report can be retried.
        pendingReportPaths.remove(reportPath);
    }

}
