/*
 * Uploads the SDK's log files in two steps. applyToken flushes the native appender, picks the
 * files for the task's time range or for the last RECENT_DAYS days, sends their names with the
 * taskId and comment to the "tlog/token" gateway synchronously, and hands the reply's "data" to
 * ApplyTokenReplyHandler. applyTokens then PUTs each file whose name matches a TokenInfo. Failures
 * are logged and end the step without throwing.
 */
package com.aliyun.emas.apm.remote.log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.emas.apm.remote.log.internal.jni.TLogNative;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Sdk;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads log files: it asks the gateway ("tlog/token") for a token per file, then puts each file
 * to its token's url.
 */
public class ReportUploader {
    /**
     * A positive report without a time range sends the files of this many recent days.
     */
    private static final int RECENT_DAYS = 3;

    /**
     * processResult hands the result back unchanged, so a parsed ResponseResult holds only what
     * the handler's own parsing sets.
     */
    private static final ResponseHandler RESPONSE_HANDLER = new ResponseHandler() {
        @Override
        public ResponseResult createResult() {
            return new ResponseResult();
        }

        @Override
        public ResponseResult processResult(ServiceResponse response, ResponseResult result) {
            return result;
        }
    };

    private ReportUploader() {
    }

    /**
     * Uploads the files of the time range, or of the recent days when either end is null, with
     * the comment.
     */
    public static void sendPositiveReport(String comment, Long startTime, Long endTime) {
        // A positive report has no taskId; org.json's put drops a null value, so the payload then
        // carries no "taskId" key.
        ApplyTokenTask task = new ApplyTokenTask();
        task.comment = comment;
        task.startTime = startTime;
        task.endTime = endTime;
        applyToken(task);
    }

    static void applyToken(ApplyTokenTask task) {
        ApmLogger logger = ApmLogger.getInstance();
        // The native appender is flushed first, so the file listing below sees its latest data.
        TLogNative.appenderFlushData();
        // If either end is null, the files of the recent days are used; only when both ends are
        // set is the range used.
        task.files = task.startTime == null || task.endTime == null
                ? TLogNative.listRecentDaysFiles(RECENT_DAYS)
                : TLogNative.listTimeRangeFiles(task.startTime, task.endTime);
        // With an empty file list, no gateway request is made.
        if (task.files.length == 0) {
            logger.log(LogLevel.D, "no log files to upload");
            return;
        }
        try {
            JSONArray names = new JSONArray();
            for (String file : task.files) {
                // Only file names are sent, not paths; applyTokens later matches the returned
                // tokens to files by this same name.
                names.put(new File(file).getName());
            }
            JSONObject payload = new JSONObject().put("taskId", task.taskId).put("comment", task.comment).put("files", names);
            // reportSync blocks the current thread until the gateway answers.
            ReportData reply = logger.getReporter().reportSync(new ReportData("tlog/token", System.currentTimeMillis(), null,
                    payload, new Sdk("2.6.0", "tlog"), null, 1f, null, null, null, "tlog/token", true, null));
            // An unsuccessful or empty reply ends the task after a warning; nothing here retries
            // it.
            if (!reply.getSuccess() || TextUtils.isEmpty(reply.getResponse())) {
                logger.log(LogLevel.W, "apply upload token failed: " + reply.getErrorMsg());
                return;
            }
            task.body = JSON.parseObject(reply.getResponse()).getJSONObject("data");
            new ApplyTokenReplyHandler().handle(task);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Puts each of the task's files that has a token to the token's url.
     */
    public static void applyTokens(ApplyTokenTask task, String uploadId, String tokenType, TokenInfo[] tokenInfos) {
        OkHttpClient client = ApmLogger.getInstance().getModuleContext().getUploadClient();
        // For each token, every task file is scanned, so a file that matches no token is never
        // uploaded.
        for (TokenInfo tokenInfo : tokenInfos) {
            for (String path : task.files) {
                File file = new File(path);
                if (!file.getName().equals(tokenInfo.fileName)) {
                    continue;
                }
                Request request = new Request.Builder().url(tokenInfo.url)
                        .header("Authorization", tokenType + " " + tokenInfo.token)
                        .put(RequestBody.create(file, null))
                        .build();
                try {
                    ResponseResult result = RESPONSE_HANDLER.parse(new ServiceResponse(client.newCall(request).execute()));
                    ApmLogger.getInstance().log(LogLevel.D, "upload " + uploadId + " file " + file.getName() + ", status=" + result.getStatus());
                } catch (IOException e) {
                    ExceptionLogger.log(e);
                }
            }
        }
    }
}
