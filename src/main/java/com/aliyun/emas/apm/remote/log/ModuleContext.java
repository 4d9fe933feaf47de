/*
 * Bundles what the upload code shares: an OkHttp client, report configuration, an Android Context,
 * a listener and a per-context UserIdentity cache.
 */
package com.aliyun.emas.apm.remote.log;

import android.content.Context;

public class ModuleContext {
    private UserIdentity cache;
    private okhttp3.OkHttpClient uploadClient;
    private ModuleListener listener;
    private ReportConfig reportConfig;
    private Context context;

    public ModuleContext(okhttp3.OkHttpClient uploadClient, ReportConfig reportConfig, Context context) {
        // Each ModuleContext gets its own new UserIdentity, so the cache is not shared between
        // contexts.
        this.cache = new UserIdentity();
        this.setUploadClient(uploadClient);
        this.setReportConfig(reportConfig);

        // The context has no setter and stays fixed after construction.
        this.context = context;
    }

    public UserIdentity getCache() {
        return cache;
    }

    public okhttp3.OkHttpClient getUploadClient() {
        return uploadClient;
    }

    /**
     * Null until setListener is called.
     */
    public ModuleListener getListener() {
        return listener;
    }

    public ModuleRecord getRecord() {
        return null;
    }

    public ModuleEvent getEventSink() {
        return null;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public Context getContext() {
        return context;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    public void setUploadClient(okhttp3.OkHttpClient uploadClient) {
        this.uploadClient = uploadClient;
    }

    public void setListener(ModuleListener listener) {
        this.listener = listener;
    }

    public void handleEvent(ModuleEvent event) {
    }
}
