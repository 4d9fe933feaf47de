package com.aliyun.emas.apm.mem.monitor;

import android.os.Process;
import android.os.SystemClock;

/**
 * Matches in the first minute of the process when the Java heap usage share reaches the rule's
 * startupRatio.
 */
public class StartupCheck implements MemProblemCheck {
    private static final long STARTUP_MILLIS = 60000;

    @Override
    public boolean matches(AnalysisConfig eventRule) {
        return eventRule.getStartupRatio() > 0
                && SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() < STARTUP_MILLIS
                && MemoryUsageMonitor.getInstance().getUsage().getRatio() >= eventRule.getStartupRatio();
    }

    @Override
    public String reason() {
        return "java heap usage over threshold at startup";
    }
}
