package com.aliyun.emas.apm.crash;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.ApmContext;

/**
 * Log lines and recorded exceptions. Each recorded exception is reported with the log lines before
 * it. Both are dropped unless the SDK was started with ApmCrashAnalysisComponent.
 */
public class ApmCrashAnalysis {
    private static final ApmCrashAnalysis instance = new ApmCrashAnalysis();

    private ApmCrashAnalysis() {
    }

    @NonNull
    public static ApmCrashAnalysis getInstance() {
        return instance;
    }

    public void log(@NonNull String message) {
        CrashAnalysisCore core = core();
        if (core != null) {
            core.log(message);
        }
    }

    public void recordException(@NonNull ExceptionModel exception) {
        CrashAnalysisCore core = core();
        if (core != null) {
            core.recordException(exception);
        }
    }

    private static CrashAnalysisCore core() {
        ApmContext context = ApmContext.getInstance();
        return context == null ? null : context.get(CrashAnalysisCore.class);
    }
}
