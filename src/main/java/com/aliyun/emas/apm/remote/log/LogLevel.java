package com.aliyun.emas.apm.remote.log;

/**
 * The level of an ApmLogger message: verbose, debug, info, warn or error.
 */
public enum LogLevel {
    V, D, I, W, E
}
