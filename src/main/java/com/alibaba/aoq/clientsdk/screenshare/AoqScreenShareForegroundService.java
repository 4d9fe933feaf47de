/*
 * A static start stores the notification factory and callbacks in class-level pending slots, then
 * asks the system to start the service. onStartCommand takes and clears those slots under the
 * class lock. It builds the caller's notification or a default one and calls startForeground,
 * adding the media projection type from Q on. On success it runs onForeground, or stops itself if
 * stop withdrew the start, and failures at either stage reach onFailure with a stage tag. Only one
 * start is pending at a time, so a second start before onStartCommand replaces the first one's
 * callbacks.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Foreground service that screen capture needs while a MediaProjection runs. */
public final class AoqScreenShareForegroundService extends Service {

    /**
     * Used only on O and later, when no factory notification is given. Creating a channel again
     * with the same id does not add a second one.
     */
    private static final String CHANNEL_ID = "aoq_screen_share";

    private static final int NOTIFICATION_ID = 21330;

    /**
     * The system creates the service, so a start request waits here until onStartCommand takes
     * it. Guarded by the class lock.
     */
    @Nullable
    private static AoqScreenShareNotificationFactory pendingFactory;
    @Nullable
    private static Runnable pendingOnForeground;
    @Nullable
    private static Consumer<String> pendingOnFailure;

    /** Starts the service. onForeground runs once it is in the foreground, onFailure otherwise. */
    public static void start(
            @NonNull Context context,
            @Nullable AoqScreenShareNotificationFactory factory,
            @NonNull Runnable onForeground,
            @NonNull Consumer<String> onFailure) {
        setPending(factory, onForeground, onFailure);
        Intent intent = new Intent(context, AoqScreenShareForegroundService.class);
        try {
            // A null result means the system found no such service component to start.
            ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.startForegroundService(intent) : context.startService(intent);
            if (started == null) {
                // Cleared so that a later onStartCommand cannot run callbacks for a start already
                // reported as failed.
                setPending(null, null, null);
                onFailure.accept("stage=service_start service not found");
            }
        } catch (RuntimeException e) {
            setPending(null, null, null);
            onFailure.accept("stage=service_start exception=" + Log.getStackTraceString(e));
        }
    }

    /** Stops the service. Errors go to onError with the phase they happened in. */
    public static void stop(@NonNull Context context, @NonNull BiConsumer<String, Throwable> onError) {
        // A start that has not reached onStartCommand yet is withdrawn.
        setPending(null, null, null);
        try {
            context.stopService(new Intent(context, AoqScreenShareForegroundService.class));
        } catch (RuntimeException e) {
            onError.accept("service_stop", e);
        }
    }

    /**
     * Static synchronized, so it takes the same class lock that onStartCommand holds while
     * reading. The three slots are always written together.
     */
    private static synchronized void setPending(
            @Nullable AoqScreenShareNotificationFactory factory,
            @Nullable Runnable onForeground,
            @Nullable Consumer<String> onFailure) {
        pendingFactory = factory;
        pendingOnForeground = onForeground;
        pendingOnFailure = onFailure;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        final AoqScreenShareNotificationFactory factory;
        final Runnable onForeground;
        final Consumer<String> onFailure;
        // Reading and clearing happen in one lock hold, so a concurrent start or stop cannot slip
        // between them. Each pending start is consumed by exactly one onStartCommand.
        synchronized (AoqScreenShareForegroundService.class) {
            factory = pendingFactory;
            onForeground = pendingOnForeground;
            onFailure = pendingOnFailure;
            setPending(null, null, null);
        }
        try {
            // A factory may return null, which falls back to the default notification. A factory
            // that throws is handled below as a foreground failure.
            Notification notification = factory == null ? null : factory.createNotification(this);
            if (notification == null) {
                notification = defaultNotification();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // onFailure is null when stop withdrew the start, so the failure is then only a
            // stopped service.
            stopSelf();
            if (onFailure != null) {
                onFailure.accept("stage=service_foreground exception=" + Log.getStackTraceString(e));
            }
            return START_NOT_STICKY;
        }
        // Goes to the foreground even for a withdrawn start, because a service started for the
        // foreground must do so before it stops.
        if (onForeground == null) {
            stopSelf();
        } else {
            onForeground.run();
        }
        // Not sticky, so the system does not recreate the service after killing it; the callbacks
        // it would need are already consumed.
        return START_NOT_STICKY;
    }

    @NonNull
    private Notification defaultNotification() {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Screen sharing",
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("Screen sharing")
                .setOngoing(true)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
