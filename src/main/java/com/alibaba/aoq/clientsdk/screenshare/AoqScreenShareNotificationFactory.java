/*
 * Lets the host app supply the notification shown while the screen-share foreground service runs;
 * null is permitted.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Creates the host app's foreground-service notification. */
public interface AoqScreenShareNotificationFactory {
    @Nullable
    Notification createNotification(@NonNull Context context);
}
