package com.aliyun.emas.apm.remote.log;

/**
 * A module's record; ModuleContext gives none.
 */
public class ModuleRecord {
}
