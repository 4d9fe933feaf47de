package com.aliyun.emas.apm.remote.log;

import android.content.Context;

import com.aliyun.emas.apm.UserInfo;

/**
 * Asks the gateway's "tlog" service for this app's and user's upload task ({"taskId", "startTime",
 * "endTime"}), keeps the answer for as long as the gateway says, and uploads each task once.
 */
public class RemoteLogQuery {
    private static final ServiceConfigStore store = new ServiceConfigStore("tlog", "2.6.0");
    private static String lastTaskId;

    private RemoteLogQuery() {
    }

    public static void query(Context context) {
        ApmLogger logger = ApmLogger.getInstance();
        store.setContext(context)
                .setKey(logger.getOptions().getAppKey())
                .setExtraKey(UserInfo.userId)
                .setLogger(logger.getLogger())
                .setReporter(logger.getReporter());
        ApplyTokenTask task = (ApplyTokenTask) store.getConfig("task", ApplyTokenTask.class, null, false);
        if (task == null || task.taskId == null || task.taskId.equals(lastTaskId)) {
            logger.log(LogLevel.D, "no new remote log task");
            return;
        }
        lastTaskId = task.taskId;
        ReportUploader.applyToken(task);
    }
}
