/*
 * Declares the ApmMemMonitor component for the component container. The declaration lists eleven
 * required dependencies, a factory, and eager creation in the default app, plus a library version
 * entry. The factory builds the monitor only when ApmMemMonitorComponent appears in the app's
 * configured components. It then logs how long the synchronous setup took.
 */
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;

import androidx.annotation.NonNull;

public class ApmMemMonitorRegistrar implements ComponentRegistrar {

    @NonNull
    @Override
    public List<Component<?>> getComponents() {
        // The eleven required dependencies are exactly the types createMonitor fetches from the
        // container, so the two lists change together.
        return Arrays.asList(
                Component.builder(ApmMemMonitor.class)
                        .name("ApmMemMonitor")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(Subscriber.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(UserProvider.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(PrivacySwitchProvider.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .factory(container -> createMonitor(container))
                        .eagerInDefaultApp()
                        .build(),

                LibraryVersionComponent.create(
                        "ApmMemMonitor", "1.6.0")
        );
    }

    private ApmMemMonitor createMonitor(ComponentContainer container) {
        ApmContext apmContext = container.get(ApmContext.class);
        // Returns null when ApmMemMonitorComponent is not configured, so no monitor, event
        // subscription or worker thread is created.
        if (!apmContext.getOptions().getComponents().contains(ApmMemMonitorComponent.class)) {
            return null;
        }

        // A child logger tagged "MemMonitor" is used here and is also handed on to the key stores
        // and to JavaMemMonitor.
        Logger logger = container.get(Logger.class).getLogger("MemMonitor");
        long startTime = System.currentTimeMillis();
        ApmMemMonitor apmMemMonitor = ApmMemMonitor.create(
                apmContext,
                container.get(ApmSession.class),
                container.get(SettingProvider.class),
                container.get(Subscriber.class),
                container.get(Reporter.class),
                container.get(UserProvider.class),
                container.get(ApmOptions.class),
                container.get(StartupTime.class),
                container.get(PrivacySwitchProvider.class),
                container.get(CustomKeyValueProvider.class),
                logger
        );

        // Measures only the synchronous setup; the rule fetch and the start of monitoring finish
        // later in callbacks and are not counted. For example, a start at 1000 ms and an end at
        // 1012 ms logs 12 ms.
        long cost = System.currentTimeMillis() - startTime;
        logger.i("Initializing MemMonitor blocked main for " + cost + " ms");

        return apmMemMonitor;
    }

}
