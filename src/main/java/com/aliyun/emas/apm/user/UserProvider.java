package com.aliyun.emas.apm.user;

/**
 * provides user-related info
 */
public interface UserProvider {
    /**
     * Implementations supply the current user's id and nick to the APM module.
     */
    String getUserId();

    String getUserNick();
}
