package com.aliyun.emas.apm;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.util.ProductSessionId;

/**
 * The session of one start; reports without a session id of their own carry this one.
 */
public class ApmSession {
    private final String sessionId = new ProductSessionId().getSessionId();

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
