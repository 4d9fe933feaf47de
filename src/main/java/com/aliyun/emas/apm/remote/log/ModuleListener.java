package com.aliyun.emas.apm.remote.log;

/**
 * Listens to a module; ModuleContext holds one.
 */
public interface ModuleListener {
}
