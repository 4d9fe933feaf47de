/*
 * Connects the report scheduler to remote-log polling: every trigger, whatever its TriggerType,
 * calls the manager's refresh when the trigger was built with pull mode on, and does nothing
 * otherwise.
 */
package com.aliyun.emas.apm.remote.log;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.TriggerType;

/**
 * In pull mode, each report trigger asks the manager to query for upload tasks.
 */
public class PullTrigger implements ReportTrigger {
    private final RemoteLogManager manager;
    private final boolean pullModel;

    public PullTrigger(RemoteLogManager manager, boolean pullModel) {
        this.manager = manager;
        this.pullModel = pullModel;
    }

    @NonNull
    @Override
    public String name() {
        return "tlog";
    }

    @Override
    public void onReportTrigger(@NonNull TriggerType triggerType) {
        if (pullModel) {
            manager.refresh();
        }
    }
}
