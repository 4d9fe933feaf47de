package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;

/**
 * Matches when the app is in the foreground and the Java heap usage share reaches the rule's
 * foregroundRatio.
 */
public class ForegroundCheck implements MemProblemCheck {
    @Override
    public boolean matches(AnalysisConfig eventRule) {
        return eventRule.getForegroundRatio() > 0 && !AppLifecycleSubject.getInstance().isBackground()
                && MemoryUsageMonitor.getInstance().getUsage().getRatio() >= eventRule.getForegroundRatio();
    }

    @Override
    public String reason() {
        return "java heap usage over threshold in foreground";
    }
}
