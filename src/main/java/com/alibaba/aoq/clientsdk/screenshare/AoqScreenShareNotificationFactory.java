package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.content.Context;

import n.p0_2;
import n.r0_2;

/** Creates the host app's foreground-service notification. */
public interface AoqScreenShareNotificationFactory {
    /**
     * Supplied through the capture config and passed on when the foreground service starts.
     */
    @r0_2
    Notification createNotification(@p0_2 Context context);
}
