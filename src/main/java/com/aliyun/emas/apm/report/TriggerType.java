package com.aliyun.emas.apm.report;

/**
 * Why a report trigger fires: its period elapsed in the foreground, or the app went to the
 * background or came to the foreground.
 */
public enum TriggerType {
    PERIODIC,
    SWITCHING_BG,
    SWITCHING_FG
}
