/*
 * Samples CPU usage on a background scheduler and publishes two percentages through volatile
 * fields that the getters read from any thread. With a Context, each tick runs the shell `top`
 * command and takes this process's CPU column, divided by the core count. Without one, each tick
 * reads /proc/stat and the process stat file through a reflected readProcFile method, then turns
 * the tick deltas since the previous sample into system and process percentages. start must be
 * called before values change from 0, and stop ends sampling.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.utils.AlivcLog;

class AoqProcessCpuTracker implements Serializable {
    private static final String TAG = "AoqProcessCpuTracker";
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 2000;

    /**
     * These index mStatsData, not raw stat columns: only the PROC_OUT_LONG fields of
     * PROCESS_STATS_FORMAT are stored, in order, and utime and stime are the third and fourth of
     * them.
     */
    private static final int PROCESS_STAT_UTIME = 2;
    private static final int PROCESS_STAT_STIME = 3;

    /** Format flags for android.os.Process#readProcFile. */
    private static final int PROC_SPACE_TERM = 0x20;
    private static final int PROC_OUT_LONG = 0x2000;
    private static final int PROC_COMBINE = 0x100;
    private static final int PROC_PARENS = 0x200;

    /**
     * One entry per space-separated field of the process stat file, where PROC_PARENS lets the
     * parenthesised name field hold spaces without shifting later columns. The six PROC_OUT_LONG
     * entries are fields 10, 12, 14, 15, 20 and 22, which is why mStatsData has length 6.
     */
    private static final int[] PROCESS_STATS_FORMAT = new int[] {
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_PARENS,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM,
    };

    /**
     * The first entry consumes the leading "cpu" label, and PROC_COMBINE merges the repeated
     * spaces after it. The next seven are stored in mSysCpu as user, nice, system, idle, iowait,
     * irq and softirq ticks.
     */
    private static final int[] SYSTEM_CPU_FORMAT = new int[] {
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
    };

    /**
     * Returns the whitespace-split column whose token contains "CPU", so a header line such as
     * "PID USER PR NI VIRT RES SHR S %CPU %MEM" returns 8. The match is case-sensitive, and every
     * other line gives -1.
     */
    private static int getCpuColumnIndex(String line) {
        if (line.contains("CPU")) {
            String[] result = line.split("\\s+");
            for(int i=0;i<result.length;i++) {
                if (result[i].contains("CPU")) {
                    return i;
                }
            }
        }
        return -1;

    }

    private String mPidStatFile;


    /**
     * Output buffers that each readProcFile call overwrites in place; their lengths must match the
     * number of PROC_OUT_LONG entries in the matching format.
     */
    private final long[] mSysCpu;
    private final long[] mStatsData;

    /**
     * Cumulative tick counts from the previous sample, which each update subtracts and then
     * replaces. All start at 0, so the first sample measures everything since boot.
     */
    private long mProcessBaseUserTime;
    private long mProcessBaseSystemTime;
    private long mBaseUserTime;
    private long mBaseSystemTime;
    private long mBaseIdleTime;
    private long mBaseIoWaitTime;
    private long mBaseIrqTime;
    private long mBaseSoftIrqTime;


    /**
     * Written by the scheduler thread and read by the getters, so volatile makes each new value
     * visible to the callers.
     */
    private volatile float mTotalSysPercent;
    private volatile float mMyPidPercent;

    private Method mReadProcFile;

    private ScheduledExecutorService mScheduler;

    public AoqProcessCpuTracker() {
        mSysCpu = new long[7];
        mStatsData = new long[6];
        mTotalSysPercent = 0f;
        mMyPidPercent = 0f;
    }

    private void getCpuDataViaTop(Context context) {
        Process process = null;
        BufferedReader br = null;
        try {
            // The count of running app processes, or 10 if the list is null, is passed as the top
            // -n argument.
            int maxLine = 10;
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            if (pids != null) {
                maxLine = pids.size();
            }
            process = Runtime.getRuntime().exec("top -n " + maxLine);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int cpuColIndex = -1;
            // Both values are reset before parsing. This path only assigns mMyPidPercent, so the
            // system total reads 0 after a top-based sample.
            mTotalSysPercent = 0;
            mMyPidPercent = 0;
            for (String line = br.readLine(); null != line; line = br.readLine()) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                int colIndex = getCpuColumnIndex(line);
                // A header line only records where the CPU column sits; the data rows that follow
                // are read at that index.
                if (colIndex != -1) {
                    cpuColIndex = colIndex;
                    continue;
                }
                // A row is used only when its first token equals this process's pid and a header
                // has already been seen.
                if (line.split("\\s+")[0].equals(String.valueOf(android.os.Process.myPid())) && cpuColIndex != -1) {
                    String[] columns = line.split("\\s+");
                    if (columns.length <= cpuColIndex) {
                        continue;
                    }
                    String cpuText = columns[cpuColIndex];
                    if (cpuText.endsWith("%")) {
                        cpuText = cpuText.substring(0, cpuText.lastIndexOf("%"));
                    }
                    // top reports a share of one core, so "25%" on 4 cores becomes 25 / 4 = 6.25.
                    mMyPidPercent = Float.parseFloat(cpuText)/Runtime.getRuntime().availableProcessors();
                }
            }


        } catch (IOException e) {
            AlivcLog.e(TAG, "getCpuDataViaTop error: " + e.getMessage());
        } finally {
            // The child process is destroyed and the reader closed on both success and
            // IOException, so a tick leaves no `top` process running.
            if (process != null) {
                process.destroy();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void updateCpuUsages(Context ctx) {
        if (ctx != null) {
            getCpuDataViaTop(ctx.getApplicationContext());
            return;
        }
        if (mReadProcFile == null || mPidStatFile == null) return;
        try {
            boolean readOk = (boolean) mReadProcFile.invoke(null, "/proc/stat", SYSTEM_CPU_FORMAT, null, mSysCpu, null);
            if (!readOk) {
                return;
            }

            readOk = (boolean) mReadProcFile.invoke(null, mPidStatFile, PROCESS_STATS_FORMAT, null, mStatsData, null);
            if (!readOk) {
                return;
            }

            long processUserTime = mStatsData[PROCESS_STAT_UTIME];
            long processSystemTime = mStatsData[PROCESS_STAT_STIME];
            // Deltas are clamped at 0 so a counter that moved backwards does not yield a negative
            // share.
            int processUserDelta = (int) Math.max(0L, processUserTime - mProcessBaseUserTime);
            int processSystemDelta = (int) Math.max(0L, processSystemTime - mProcessBaseSystemTime);

            // user and nice ticks are counted together as user time.
            long userTime = mSysCpu[0] + mSysCpu[1];
            long systemTime = mSysCpu[2];
            long idleTime = mSysCpu[3];
            long ioWaitTime = mSysCpu[4];
            long irqTime = mSysCpu[5];
            long softIrqTime = mSysCpu[6];
            int userDelta = (int) Math.max(0L, userTime - mBaseUserTime);
            int systemDelta = (int) Math.max(0L, systemTime - mBaseSystemTime);
            int idleDelta = (int) Math.max(0L, idleTime - mBaseIdleTime);
            int ioWaitDelta = (int) Math.max(0L, ioWaitTime - mBaseIoWaitTime);
            int irqDelta = (int) Math.max(0L, irqTime - mBaseIrqTime);
            int softIrqDelta = (int) Math.max(0L, softIrqTime - mBaseSoftIrqTime);
            int totalDelta = userDelta + systemDelta;
            long allTime = totalDelta + idleDelta + ioWaitDelta + irqDelta + softIrqDelta;
            // Example: deltas of user 300, system 100, idle 500, iowait 50, irq 25 and softirq 25
            // give allTime 1000 and a total of 40%. A process delta of 150 gives 15%, which is
            // capped at the total. The guard skips division when no ticks have passed.
            if (allTime > 1) {
                mTotalSysPercent = Math.min(100.0f, Math.abs(totalDelta * 100f / allTime));
                mMyPidPercent = Math.min(mTotalSysPercent, Math.abs((processUserDelta + processSystemDelta) * 100f / allTime));
            }
            // Baselines advance even when the percentages were not recomputed, so the next
            // interval starts from this sample.
            mProcessBaseUserTime = processUserTime;
            mProcessBaseSystemTime = processSystemTime;
            mBaseUserTime = userTime;
            mBaseSystemTime = systemTime;
            mBaseIdleTime = idleTime;
            mBaseIoWaitTime = ioWaitTime;
            mBaseIrqTime = irqTime;
            mBaseSoftIrqTime = softIrqTime;
        } catch (Exception ignore) {
        }
    }

    public float getMyPidCpuPercent() {
        return mMyPidPercent;
    }

    public float getTotalSysCpuPercent() {
        return mTotalSysPercent;
    }
    /**
     * A non-positive interval falls back to 2000 ms. The first sample runs at once, and ctx is
     * captured, so a non-null ctx makes every tick use `top`.
     */
    public void start(Context ctx, int interval) {
        int period = interval <= 0 ? DEFAULT_SAMPLE_PERIOD_MS : interval;
        AlivcLog.i(TAG, "start, interval=" + period);
        // A second start shuts the previous sampler down first.
        stop();
        mScheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Aoq-CpuTracker"));
        mScheduler.scheduleAtFixedRate(() -> updateCpuUsages(ctx), 0L, period, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow also interrupts a sample that is running. Calling stop again, or before start,
     * does nothing.
     */
    public void stop() {
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

}
