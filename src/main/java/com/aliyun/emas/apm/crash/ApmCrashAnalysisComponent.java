package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.BaseComponent;

import androidx.annotation.NonNull;

/**
 * Listing this class in the options' components makes ApmCrashAnalysisRegistrar build the crash
 * module: recorded exceptions, lags and native crashes.
 */
public class ApmCrashAnalysisComponent extends BaseComponent {
    @Override
    @NonNull
    public String getProductId() {
        return "crashAnalysis";
    }
}
