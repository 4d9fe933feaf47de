package com.aliyun.emas.apm.util;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new session id: the time in hex, a sequence number within this process and a random tail, so
 * ids sort in the order they were made.
 */
public class ProductSessionId {
    private static final AtomicInteger sequence = new AtomicInteger();

    private final String sessionId;

    public ProductSessionId() {
        sessionId = String.format(Locale.ROOT, "%012x%04x%s", System.currentTimeMillis(),
                sequence.getAndIncrement() & 0xffff, UUIDUtils.INSTANCE.getUUID().substring(0, 16));
    }

    public String getSessionId() {
        return sessionId;
    }
}
