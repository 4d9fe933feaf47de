/*
 * Entry point of the memory monitor. create wires the custom-key stores and the Java heap monitor
 * together, and the instance methods store custom keys or force an analysis. init first points
 * both key stores at the logger. It then replays cached key-values and subscribes to
 * CustomKeyValue events, so later values land in the same CustomKeys store. Only after that does
 * it start JavaMemMonitor. Every setCustomKey overload turns its value into a string and writes it
 * to CustomKeys.INSTANCE, the store that JavaMemMonitor saves into its dump files.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.text.TextUtils;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.events.Event;
import com.aliyun.emas.apm.events.EventHandler;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.List;

import androidx.annotation.NonNull;

public class ApmMemMonitor {

    private ApmMemMonitor() {
    }

    /**
     * The only way to get an instance; because the constructor is private, init always runs before
     * the object is handed out.
     */
    public static ApmMemMonitor create(
            ApmContext context,
            ApmSession session,
            SettingProvider settingProvider,
            Subscriber subscriber,
            Reporter reporter,
            UserProvider userProvider,
            ApmOptions apmOptions,
            StartupTime startupTime,
            PrivacySwitchProvider privacySwitchProvider,
            CustomKeyValueProvider customKeyValueProvider,
            Logger logger
    ) {
        ApmMemMonitor memMonitor = new ApmMemMonitor();
        memMonitor.init(context, session, settingProvider, subscriber, reporter, userProvider, apmOptions, startupTime, privacySwitchProvider, customKeyValueProvider, logger);
        return memMonitor;
    }

    private void init(
            ApmContext context,
            ApmSession session,
            SettingProvider settingProvider,
            Subscriber subscriber,
            Reporter reporter,
            UserProvider userProvider,
            ApmOptions apmOptions,
            StartupTime startupTime,
            PrivacySwitchProvider privacySwitchProvider,
            CustomKeyValueProvider customKeyValueProvider,
            Logger logger
    ) {
        // The file store is built from the application and passed to JavaMemMonitor, which writes
        // all session files through it.
        FileStore fileStore = new FileStore(context.getOptions().getApplication());

        // Both key stores get the logger before any key is set, including the replayed and
        // event-driven ones below.
        CustomKeys.INSTANCE.setLogger(logger);
        ConcurrentCustomKeys.INSTANCE.setLogger(logger);

        // Key-values cached before this component existed are replayed first, so a dump taken
        // later also includes them.
        List<CustomKeyValue> cachedCustomKeyValues = customKeyValueProvider.getCachedCustomKeyValues();
        if (!cachedCustomKeyValues.isEmpty()) {
            for (CustomKeyValue keyValue : cachedCustomKeyValues) {
                setCustomKey(keyValue.getKey(), keyValue.getValue());
            }
        }

        // Later CustomKeyValue events take the same setCustomKey path; a null event or a null
        // payload is ignored.
        subscriber.subscribe(CustomKeyValue.class, new EventHandler() {
            @Override
            public void handle(Event event) {
                if (event == null || event.getPayload() == null) {
                    return;
                }

                CustomKeyValue keyValue = (CustomKeyValue) event.getPayload();
                setCustomKey(keyValue.getKey(), keyValue.getValue());
            }
        });

        // Started last, once keys and the subscription are in place; JavaMemMonitor itself returns
        // early outside the main process or on API levels above 36.
        JavaMemMonitor.getInstance().start(context.getOptions().getApplication(), session.getSessionId(), fileStore, settingProvider, userProvider, apmOptions, privacySwitchProvider, logger, startupTime, reporter);
    }

    /**
     * Throws NullPointerException instead of returning null when ApmContext holds no
     * ApmMemMonitor, so callers need no null check.
     */
    @NonNull
    public static ApmMemMonitor getInstance() {
        ApmMemMonitor memMonitor = ApmContext.getInstance().get(ApmMemMonitor.class);
        if (memMonitor == null) {
            throw new NullPointerException("ApmMemMonitor component is not present.");
        }
        return memMonitor;
    }

    public void setCustomKey(@NonNull String k, boolean v) {
        CustomKeys.INSTANCE.setCustomKey(k, Boolean.toString(v));
    }

    /**
     * Queues a manual trigger on the monitor's worker thread; it is ignored if monitoring has not
     * started yet or has already stopped.
     */
    public void triggerMemAnalysis() {
        JavaMemMonitor.getInstance().forceCheck();
    }

    public void setCustomKey(@NonNull String k, double v) {
        CustomKeys.INSTANCE.setCustomKey(k, Double.toString(v));
    }

    public void setCustomKey(@NonNull String k, float v) {
        CustomKeys.INSTANCE.setCustomKey(k, Float.toString(v));
    }

    public void setCustomKey(@NonNull String k, int v) {
        CustomKeys.INSTANCE.setCustomKey(k, Integer.toString(v));
    }

    public void setCustomKey(@NonNull String k, long v) {
        CustomKeys.INSTANCE.setCustomKey(k, Long.toString(v));
    }

    /**
     * A null or empty value is stored as the empty string.
     */
    public void setCustomKey(@NonNull String k, @NonNull String v) {
        CustomKeys.INSTANCE.setCustomKey(k, TextUtils.isEmpty(v) ? "" : v);
    }
}
