/*
 * Samples system and process memory in KB on one background thread and caches the results in
 * volatile fields that any thread may read. start resets the cache and schedules sampleMemory at a
 * fixed rate, beginning immediately; stop shuts the scheduler down. The getters return 0 until the
 * first sample completes.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.utils.AlivcLog;

class AoqMemoryMonitor {
    private static final String TAG = "AoqMemoryMonitor";
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    /**
     * Held weakly so the monitor does not keep the context alive. Once the context is collected,
     * every sampling run exits early.
     */
    private final WeakReference<Context> mContextRef;
    private ScheduledExecutorService mScheduler;

    // Cached metrics (KB)
    private volatile long mTotalMemoryKb;
    private volatile long mFreeMemoryKb;
    private volatile long mProcessMemoryKb;

    public AoqMemoryMonitor(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    // total = /proc/meminfo MemTotal, free = ActivityManager.availMem
    private long readTotalMemory() {
        BufferedReader reader = null;
        try {
            // For a line like "MemTotal:  3891200 kB", splitting on the colon, trimming and
            // splitting on whitespace yields 3891200. The method returns 0 if the line is missing
            // or the file cannot be read.
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("MemTotal")) {
                    String[] parts = line.split(":");
                    if (parts.length > 1) {
                        return Long.parseLong(parts[1].trim().split("\\s+")[0]);
                    }
                }
            }
        } catch (IOException e) {
            AlivcLog.e(TAG, "readTotalMemory error: " + e.getMessage());
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
        return 0;
    }

    private long readFreeMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // availMem is in bytes, so dividing by 1024 gives KB to match MemTotal; for example,
        // 2147483648 becomes 2097152.
        return memInfo.availMem / 1024;
    }

    private long readProcessMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        int[] pid = new int[] { android.os.Process.myPid() };
        Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(pid);
        if (memInfoArray != null && memInfoArray.length > 0) {
            // Total PSS for this process, in KB.
            return memInfoArray[0].getTotalPss();
        }
        return 0;
    }

    private void sampleMemory() {
        Context context = mContextRef.get();
        if (context == null) return;
        // Catching every exception matters: an exception escaping a scheduleAtFixedRate task would
        // cancel all later runs.
        try {
            mTotalMemoryKb = readTotalMemory();
            mFreeMemoryKb = readFreeMemory(context);
            mProcessMemoryKb = readProcessMemory(context);
        } catch (Exception e) {
            AlivcLog.e(TAG, "sampleMemory error: " + e.getMessage());
        }
    }

    public long getSystemTotalMemory() {
        return mTotalMemoryKb;
    }

    public long getSystemMemoryUsed() {
        // Derived on each read, for example 3891200 - 2097152 = 1794048 KB in use.
        return mTotalMemoryKb - mFreeMemoryKb;
    }

    public long getProcessMemory() {
        return mProcessMemoryKb;
    }

    public void start(int samplePeriodMs) {
        if (samplePeriodMs <= 0) {
            samplePeriodMs = DEFAULT_SAMPLE_PERIOD_MS;
        }
        AlivcLog.i(TAG, "start, interval=" + samplePeriodMs);
        // A second start shuts the previous sampler down first.
        stop();
        // Reset so readers see 0 rather than numbers from an earlier run until the first new
        // sample arrives.
        mTotalMemoryKb = 0;
        mFreeMemoryKb = 0;
        mProcessMemoryKb = 0;
        mScheduler = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "Aoq-MemMonitor"));
        mScheduler.scheduleAtFixedRate(this::sampleMemory, 0L,
                samplePeriodMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (mScheduler != null) {
            // shutdownNow interrupts a sample in progress and drops pending runs.
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }
}
