/*
 * Keeps the options from preStart in a static until start runs. On its first call, start registers
 * the activity lifecycle dispatcher if none is attached, applies user id and nick from the
 * options, and creates and starts the single ApmContext. Both methods lock the class, so a
 * concurrent second start waits and then returns early. The setters write straight to shared user
 * and key-value singletons, whether or not start has run.
 */
package com.aliyun.emas.apm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.lifecycle.ActivityLifecycleDispatcher;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.logger.LoggerLevel;

/**
 * The SDK's entry: preStart takes the options, start builds the container and starts the parts.
 */
public final class Apm {
    private static ApmOptions pendingOptions;

    private Apm() {
    }

    public static synchronized void preStart(@NonNull ApmOptions options) {
        pendingOptions = options;
    }

    /**
     * Only the first start does anything; user id and nick given in the options replace the
     * current ones.
     */
    public static synchronized void start() {
        if (ApmContext.getInstance() != null) {
            return;
        }
        // preStart must come first. With no options, the next line throws NullPointerException.
        ApmOptions options = pendingOptions;
        Application application = options.getApplication();
        AppLifecycleSubject lifecycle = AppLifecycleSubject.getInstance();
        // The subject's flag keeps the dispatcher registered once per process, even across a
        // failed earlier start.
        if (!lifecycle.hasAttachLifecycle()) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher());
            lifecycle.attachLifecycle();
        }
        if (options.getUserId() != null) {
            UserInfo.userId = options.getUserId();
        }
        if (options.getUserNick() != null) {
            UserInfo.userNick = options.getUserNick();
        }
        ApmContext context = new ApmContext(options);
        // Published before context.start, so getInstance and getApmSession already work while
        // components start.
        ApmContext.instance = context;
        context.start();
    }

    public static void setCustomKey(@NonNull String key, @NonNull String value) {
        CustomKeyValues.getInstance().setCustomKey(key, value);
    }

    public static void setUserId(@Nullable String userId) {
        UserInfo.userId = userId;
    }

    public static void setUserNick(@Nullable String userNick) {
        UserInfo.userNick = userNick;
    }

    public static void setLoggerLevel(@NonNull LoggerLevel level) {
        ApmLogger.Companion.setLogLevel(level.getLevel());
    }
}
