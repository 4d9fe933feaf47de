/*
 * Named callback that receives a TriggerType; Reporter adds and removes these.
 */
package com.aliyun.emas.apm.report;

import androidx.annotation.NonNull;

public interface ReportTrigger {
    @NonNull
    String name();

    void onReportTrigger(@NonNull TriggerType triggerType);
}
