/*
 * Supplies the component container with one component definition that builds ApmCustomEvent from
 * seven required dependencies: context, session, startup time, logger, reporter, settings and the
 * background executor. The container runs createCustomEvent as the factory. That method reads the
 * options from ApmContext and yields null when ApmCustomEventComponent is not among the options'
 * components, so the custom event product is built only when it has been listed.
 */
package com.aliyun.emas.apm.custom.event;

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
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import androidx.annotation.NonNull;

/**
 * Registers ApmCustomEvent, built at start so that the sessions of earlier runs are reported.
 */
public class ApmCustomEventRegistrar implements ComponentRegistrar {
    /**
     * The same qualified key is used to declare the dependency and to fetch it in
     * createCustomEvent, so both name the executor qualified with Background.
     */
    private final Qualified<ExecutorService> backgroundExecutor = Qualified.qualified(Background.class, ExecutorService.class);

    @Override
    @NonNull
    public List<Component<?>> getComponents() {
        // Each container.get in createCustomEvent has a matching required dependency here, so a
        // new constructor argument needs a new dependency line as well.
        return Collections.singletonList(Component.builder(ApmCustomEvent.class)
                .name("ApmCustomEvent")
                .add(Dependency.required(ApmContext.class))
                .add(Dependency.required(ApmSession.class))
                .add(Dependency.required(StartupTime.class))
                .add(Dependency.required(Logger.class))
                .add(Dependency.required(Reporter.class))
                .add(Dependency.required(SettingProvider.class))
                .add(Dependency.required(backgroundExecutor))
                .factory(this::createCustomEvent)
                .eagerInDefaultApp()
                .build());
    }

    /**
     * Null unless ApmCustomEventComponent is among the options' components.
     */
    private ApmCustomEvent createCustomEvent(ComponentContainer container) {
        ApmOptions options = container.get(ApmContext.class).getOptions();
        // Returning null here skips fetching the other six services.
        if (!options.getComponents().contains(ApmCustomEventComponent.class)) {
            return null;
        }
        // The Logger service is asked for a logger named CustomEvent instead of being passed on
        // whole.
        return new ApmCustomEvent(options,
                container.get(ApmSession.class),
                container.get(StartupTime.class),
                container.get(Logger.class).getLogger("CustomEvent"),
                container.get(Reporter.class),
                container.get(SettingProvider.class),
                container.get(backgroundExecutor));
    }
}
