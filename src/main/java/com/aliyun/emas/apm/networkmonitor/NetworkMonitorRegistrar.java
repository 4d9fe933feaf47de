/*
 * Registers the network monitor with the component container. getComponents declares it with nine
 * required dependencies and a factory, plus a library version entry. When the container builds it,
 * createMonitor fetches each dependency and passes them to ApmNetworkMonitor.create, using a child
 * logger named NetworkMonitor instead of the root Logger.
 */
package com.aliyun.emas.apm.networkmonitor;

import com.alibaba.sdk.android.networkmonitor.ApmNetworkMonitor;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import androidx.annotation.NonNull;

public class NetworkMonitorRegistrar implements ComponentRegistrar{
    /**
     * Key for the ExecutorService bound under the Background qualifier. Both the dependency
     * declaration and the lookup in createMonitor use it, so they refer to the same binding and
     * not to an unqualified executor.
     */
    public final Qualified backgroundExecutor = Qualified.qualified(Background.class, ExecutorService.class);

    @Override
    @NonNull
    public List<Component<?>> getComponents() {
        return Arrays.asList(Component.builder(ApmNetworkMonitor.class)
                        .name("ApmNetworkMonitor")
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .add(Dependency.required(PrivacySwitchProvider.class))
                        .add(Dependency.required(backgroundExecutor))
                        .factory(this::createMonitor)
                        .build(),
                LibraryVersionComponent.create("ApmNetworkMonitor", "1.1.0"));
    }

    public final ApmNetworkMonitor createMonitor(ComponentContainer container) {
        // Logger is a required dependency so that this derived logger can be obtained; the root
        // instance itself isn't passed on.
        Logger logger = container.get(Logger.class).getLogger("NetworkMonitor");

        // Arguments follow the order that create expects, which differs from the declaration order
        // above. The executor lookup goes through the raw Qualified key, hence the cast.
        return ApmNetworkMonitor.create(container.get(ApmSession.class),
                container.get(SettingProvider.class),
                container.get(Reporter.class),
                container.get(ApmOptions.class),
                container.get(StartupTime.class),
                container.get(CustomKeyValueProvider.class),
                container.get(PrivacySwitchProvider.class),
                (ExecutorService) container.get(backgroundExecutor),
                logger);
    }
}
