/*
 * Works out the process's wall-clock start time once, from how long the process has been running.
 */
package com.aliyun.emas.apm;

import android.os.Process;
import android.os.SystemClock;

/**
 * When the process started, in wall-clock milliseconds.
 */
public class StartupTime {
    private final long epochMillis;

    private StartupTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    static StartupTime ofProcessStart() {
        // E.g. running for 5000 ms with the clock at 1000000 gives a start at 995000.
        long sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return new StartupTime(System.currentTimeMillis() - sinceStart);
    }

    public long getEpochMillis() {
        return epochMillis;
    }
}
