package com.aliyun.emas.apm.remote.log;

/**
 * The user behind a module's uploads, as ModuleContext caches it.
 */
public class UserIdentity {
}
