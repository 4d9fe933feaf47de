/*
 * Reporting interface: ReportTrigger objects are added, with or without an interval in
 * milliseconds, or removed, and ReportData is sent either asynchronously as an ApiResult or
 * synchronously.
 */
package com.aliyun.emas.apm.report;

import androidx.annotation.NonNull;

import tasks.ApiResult;

public interface Reporter {
    void addReportTrigger(@NonNull ReportTrigger trigger);

    void addReportTrigger(@NonNull ReportTrigger trigger, long reportIntervalMillis);

    void removeReportTrigger(@NonNull ReportTrigger trigger);

    @NonNull
    ApiResult<ReportData> report(@NonNull ReportData data);

    @NonNull
    ReportData reportSync(@NonNull ReportData data);
}
