package com.alibaba.aoq.clientsdk.screenshare;

import java.util.concurrent.atomic.AtomicReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Links the consent Activity, which the system creates, to the manager whose capture asked for
 * consent.
 */
final class AoqScreenShareLifecycleBridge {
    private static final AtomicReference<AoqScreenShareManager> BOUND = new AtomicReference<>();

    private AoqScreenShareLifecycleBridge() {
    }

    static void bind(@NonNull AoqScreenShareManager manager) {
        BOUND.set(manager);
    }

    /** Clears the link only if it still names this manager, so a newer binding is kept. */
    static void unbind(@NonNull AoqScreenShareManager manager) {
        BOUND.compareAndSet(manager, null);
    }

    @Nullable
    static AoqScreenShareManager current() {
        return BOUND.get();
    }
}
