package com.aliyun.emas.apm.remote.log;

/**
 * An event for a module; ModuleContext ignores them.
 */
public class ModuleEvent {
}
