/*
 * Declares the PerformanceCore component to the container with its required dependencies, a
 * factory and eager creation in the default app, plus a library version entry. The factory returns
 * a core only when ApmPerformanceComponent is among the configured components. It resolves the
 * network monitor first, so that monitor exists before the performance core is built.
 */
package com.aliyun.emas.apm.performance;

import com.alibaba.sdk.android.networkmonitor.ApmNetworkMonitor;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import androidx.annotation.NonNull;

/**
 * Exposes the {@link PerformanceCore} component.
 */
public class PerformanceRegistrar implements ComponentRegistrar {
    /**
     * Matches the ExecutorService bound under the Background qualifier; the dependency declaration
     * and the lookup in createPerformance both use this key.
     */
    private final Qualified backgroundExecutor = Qualified.qualified(Background.class, ExecutorService.class);

    @Override
    @NonNull
    public List<Component<?>> getComponents() {
        // ApmNetworkMonitor is a required dependency even though its value is unused, which makes
        // the container supply it; eagerInDefaultApp asks the container to create this component
        // without waiting for a lookup.
        return Arrays.asList(
                Component.builder(PerformanceCore.class)
                        .name("ApmPerformance")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(backgroundExecutor))
                        .add(Dependency.required(ApmNetworkMonitor.class))
                        .factory(this::createPerformance)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("ApmPerformance", "2.7.0")
        );
    }

    private PerformanceCore createPerformance(ComponentContainer container) {
        ApmContext apmContext = container.get(ApmContext.class);
        // When the product isn't enabled, the factory yields null, so anything that asks the
        // container for PerformanceCore gets null.
        if (apmContext.getOptions().getComponents().contains(ApmPerformanceComponent.class)){
            Logger logger = container.get(Logger.class).getLogger("Performance");
            long start = System.currentTimeMillis();
            // The result is discarded, because the call only makes sure the network monitor is
            // built before the performance core.
            container.get(ApmNetworkMonitor.class);
            PerformanceCore core = PerformanceCore.create(
                    apmContext,
                    container.get(ApmSession.class),
                    container.get(SettingProvider.class),
                    container.get(Reporter.class),
                    container.get(ApmOptions.class),
                    container.get(StartupTime.class),
                    (ExecutorService) container.get(backgroundExecutor),
                    logger);
            // The elapsed time covers the network monitor lookup and the controller setup; for
            // example, a start of 1000 and an end of 1012 log 12 ms.
            logger.i("Initializing Performance blocked main for " + (System.currentTimeMillis() - start) + " ms");
            return core;
        }else {
            return null;
        }
    }
}
