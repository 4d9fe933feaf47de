/*
 * Holds one background HandlerThread for lag sampling, created when the class initializes, and
 * hands out its Handler through the companion. StackSampler posts its clear and sample tasks to
 * this Handler, so they run one after another, in posting order, on that single thread.
 */
package com.aliyun.emas.apm.crash.lag;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 静态持有 Lag 监控使用的工作线程及其 Handler。
 */
public abstract class MonitorHandler {
    public static final MonitorCompanion companion = new MonitorCompanion(null);
    /**
     * WorkerThread prefixes the name again, so this thread ends up named ApmApmLagMonitor.
     */
    public static final WorkerThread worker = new WorkerThread("ApmLagMonitor");

    public static final WorkerThread getWorker() {
        return worker;
    }
    /**
     * Lag 监控工作线程，持有其 Looper 上的 Handler。
     */
    public static final class WorkerThread {
        public final Handler handler;

        /**
         * 创建工作线程并初始化 Handler，供采样器提交任务。
         */
        public WorkerThread(String name) {
            Intrinsics.checkNotNullParameter(name, "name");
            HandlerThread handlerThread = new HandlerThread("Apm" + name);
            // The thread must be started before getLooper, which blocks until the looper is ready.
            // Nothing in this class quits the thread afterwards.
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        /**
         * 返回工作线程的 Handler。
         */
        public final Handler getHandler() {
            return handler;
        }
    }
    /**
     * 伴生对象，提供共享工作线程的 Handler。
     */
    public static final class MonitorCompanion {
        public MonitorCompanion() {
        }

        /**
         * 获取共享工作线程的 Handler。
         */
        public final Handler getHandler() {
            return MonitorHandler.getWorker().getHandler();
        }

        public MonitorCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
