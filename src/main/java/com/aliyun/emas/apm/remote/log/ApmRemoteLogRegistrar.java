/*
 * Registers the remote-log component and its library version with the component container. The
 * factory builds ApmRemoteLog only when ApmRemoteLogComponent appears in the ApmContext options.
 * It then pulls the subscriber, settings, options, reporter, logger and background executor from
 * the container, and it times and logs how long initialization took.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ApmRemoteLogRegistrar implements ComponentRegistrar {
    @Override
    @androidx.annotation.NonNull
    public List<Component<?>> getComponents() {
        // Two components: the eager ApmRemoteLog itself and a "tlog" version entry, which
        // DefaultUserAgentPublisher collects through its set-of-LibraryVersion dependency.
        return Arrays.asList(
                Component.builder(ApmRemoteLog.class)
                        .name("ApmRemoteLog")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(Subscriber.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(Qualified.qualified(Background.class, ExecutorService.class)))
                        .factory((container) -> {
                            return createRemoteLog(container);
                        })
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("tlog", "2.6.0"));
    }

    private ApmRemoteLog createRemoteLog(ComponentContainer container) {

        ApmContext apmContext = container.get(ApmContext.class);
        // Checks the class object itself. If the product was not listed in the options, nothing is
        // initialized.
        if (apmContext.getOptions().getComponents().contains(ApmRemoteLogComponent.class)) {
            Logger logger = container.get(Logger.class).getLogger("RemoteLog");
            ExecutorService executor = container.get(Qualified.qualified(Background.class, ExecutorService.class));
            // The elapsed time is measured around create alone, which covers ApmLogger.init, and
            // is logged at info level.
            long startTime = System.currentTimeMillis();
            ApmRemoteLog remoteLog = ApmRemoteLog.create(
                    container.get(Subscriber.class),
                    container.get(SettingProvider.class),
                    container.get(ApmOptions.class),
                    container.get(Reporter.class),
                    logger,
                    executor);
            long endTime = System.currentTimeMillis();
            logger.i("Initializing RemoteLog blocked main for " + (endTime - startTime) + " ms");
            return remoteLog;
        } else {
            // Null is this factory's result when the component is absent from the options.
            return null;
        }
    }
}
