package com.aliyun.emas.apm.remote.log;

/**
 * The report settings ModuleContext holds beside the upload client.
 */
public class ReportConfig {
}
