/*
 * Runs server queries and positive reports for remote logs on one background handler thread.
 * requestQueryIfDue throttles queries to at most one per minimum interval, which defaults to 10
 * seconds. sendPositiveReport queues an upload with the caller's comment. The singleton is created
 * when InstanceHolder is first loaded, and that starts the thread.
 */
package com.aliyun.emas.apm.remote.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.atomic.AtomicLong;

public class ReportScheduler {
    /**
     * Starting at 0 means the first requestQueryIfDue call always passes the interval check.
     */
    private final AtomicLong lastTriggerTime = new AtomicLong(0);
    private final AtomicLong minIntervalMillis = new AtomicLong(1000 * 10);

    private HandlerThread handlerThread;
    private Handler handler;
    public static ReportScheduler getInstance() {
        return InstanceHolder.getInstance();
    }

    public void requestQueryIfDue(){
        long now = System.currentTimeMillis();
        long lastTime = lastTriggerTime.get();
        if(now - lastTime >= minIntervalMillis.get()){
            // When several threads see the same old time, compareAndSet lets only one of them
            // record the new time and send the message. For example, with a 10000 ms interval, a
            // call at t sends, a call at t+5000 is skipped and a call at t+10000 sends again.
            if(lastTriggerTime.compareAndSet(lastTime, now)){
                handler.sendEmptyMessage(0);
            }
        }
    }

    private ReportScheduler(){
        // Lowest priority, so queries and uploads run behind other work.
        handlerThread = new HandlerThread("tlog_msg_handler", Process.THREAD_PRIORITY_LOWEST);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 0 queries the server for remote log tasks.
                    case 0: {
                        ApmLogger.getInstance().log(LogLevel.D, "trigger query remote log task from server");
                        RemoteLogQuery.query(ApmLogger.getInstance().getContext());
                        break;
                    }
                    // Message 1 carries the comment in obj and starts a positive report upload.
                    case 1: {
                        String comment = (String) msg.obj;
                        ApmLogger.getInstance().log(LogLevel.D, "trigger positive report remote log, comment:" + comment);
                        ReportUploader.sendPositiveReport(comment, null, null);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    public void setMinIntervalMillis(long minIntervalMillis) {
        // Zero or negative values fall back to the 10000 ms default instead of turning throttling
        // off.
        if (minIntervalMillis <= 0) {
            this.minIntervalMillis.set(10000);
            return;
        } else {
            this.minIntervalMillis.set(minIntervalMillis);
        }
    }

    public void sendPositiveReport(String comment) {
        handler.sendMessage(Message.obtain(handler, 1, comment));
    }

    public abstract static class InstanceHolder {
        private static ReportScheduler instance = new ReportScheduler();

        public static ReportScheduler getInstance() {
            return instance;
        }
    }
}
