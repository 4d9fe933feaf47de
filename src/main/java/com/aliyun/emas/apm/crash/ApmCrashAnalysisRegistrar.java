/*
 * Registers one component for CrashAnalysisCore that the runtime builds at start; it needs the
 * context, the session, the startup time, the reporter, the settings and the lag component. Its
 * factory returns null when the options leave out ApmCrashAnalysisComponent. The runtime caches
 * that null like any other value.
 */
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Collections;
import java.util.List;

import androidx.annotation.NonNull;

/**
 * Registers the crash module, built at start, and with it the lag component.
 */
public class ApmCrashAnalysisRegistrar implements ComponentRegistrar {
    @Override
    @NonNull
    public List<Component<?>> getComponents() {
        // Each listed dependency must have a component, or the runtime constructor throws
        // IllegalStateException.
        return Collections.singletonList(Component.builder(CrashAnalysisCore.class)
                .name("ApmCrashAnalysis")
                .add(Dependency.required(ApmContext.class))
                .add(Dependency.required(ApmSession.class))
                .add(Dependency.required(StartupTime.class))
                .add(Dependency.required(Reporter.class))
                .add(Dependency.required(SettingProvider.class))
                .add(Dependency.required(CrashAnalysisLagComponent.class))
                .factory(this::createCrashAnalysis)
                .eagerInDefaultApp()
                .build());
    }

    /**
     * Null unless ApmCrashAnalysisComponent is among the options' components; only then is the lag
     * component built.
     */
    private CrashAnalysisCore createCrashAnalysis(ComponentContainer container) {
        // The options are read first, so when crash analysis is off the factory returns before
        // asking for any other dependency.
        ApmOptions options = container.get(ApmContext.class).getOptions();
        if (!options.getComponents().contains(ApmCrashAnalysisComponent.class)) {
            return null;
        }
        // The lag component is fetched here, and the core's constructor registers itself as its
        // handler.
        return new CrashAnalysisCore(options.getApplication(),
                container.get(ApmSession.class),
                container.get(StartupTime.class),
                container.get(Reporter.class),
                container.get(SettingProvider.class),
                container.get(CrashAnalysisLagComponent.class));
    }
}
