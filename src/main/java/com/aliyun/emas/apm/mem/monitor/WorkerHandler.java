package com.aliyun.emas.apm.mem.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService;

/**
 * The monitor's work on its thread. 1: the memory problem check, again every 5 s while monitoring
 * goes on. 2: deletes the dump folders that earlier sessions left. 3: hands the leak reports of
 * earlier sessions to JavaLeakService.
 */
public class WorkerHandler extends Handler {
    private final JavaMemMonitor monitor;
    private final FileStore sessionFiles;
    private final Logger logger;

    public WorkerHandler(JavaMemMonitor monitor, Looper looper, FileStore sessionFiles, Logger logger) {
        super(looper);
        this.monitor = monitor;
        this.sessionFiles = sessionFiles;
        this.logger = logger;
    }

    @Override
    public void handleMessage(Message msg) {
        String sessionId = ApmContext.getApmSession().getSessionId();
        if (msg.what == 1) {
            if (monitor.checkMemProblem()) {
                monitor.scheduleMemCheck();
            }
        } else if (msg.what == 2) {
            for (String id : sessionFiles.getSessionIds()) {
                if (!id.equals(sessionId)) {
                    logger.d("delete the dump files of session " + id);
                    sessionFiles.deleteSession(id);
                }
            }
        } else if (msg.what == 3) {
            JavaLeakService.Companion.enqueue(ApmContext.getInstance().getOptions().getApplication(), sessionId, true);
        }
    }
}
