/*
 * Built once by Apm.start, it owns the options, session, startup time, logger, a two-thread
 * background executor, the reporter and the settings controller. It hands them to a component
 * runtime, registering itself alongside seven product registrars. start builds the eager
 * components, then initialises settings, then sets up a timestamp reporter that shares the same
 * settings, reporter, startup time and executor. Other code reaches components through get, which
 * asks the runtime.
 */
package com.aliyun.emas.apm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.ComponentRuntime;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisRegistrar;
import com.aliyun.emas.apm.crash.lag.CrashAnalysisLagRegistrar;
import com.aliyun.emas.apm.custom.event.ApmCustomEventRegistrar;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.ApmMemMonitorRegistrar;
import com.aliyun.emas.apm.networkmonitor.NetworkMonitorRegistrar;
import com.aliyun.emas.apm.performance.PerformanceRegistrar;
import com.aliyun.emas.apm.platforminfo.DefaultUserAgentPublisher;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogRegistrar;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.settings.SettingsController;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The started SDK: its options, session and the container of its components. The core parts are
 * registered here; the product registrars are listed beside them.
 */
public class ApmContext implements ComponentRegistrar {
    /**
     * Volatile, so threads other than the one running Apm.start see the fully built context once
     * it is set.
     */
    static volatile ApmContext instance;

    private final ApmOptions options;
    private final ApmSession session = new ApmSession();
    private final StartupTime startupTime = StartupTime.ofProcessStart();
    private final Logger logger = new ApmLogger("Apm");
    /**
     * Two threads shared by settings, the timestamp reporter and any component that asks for the
     * Background-qualified ExecutorService.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    private final ApmReporter reporter;
    private final SettingsController settingsController;
    private final ComponentRuntime runtime;

    ApmContext(ApmOptions options) {
        this.options = options;
        // Built before the settings controller, which takes the reporter as an argument.
        reporter = new ApmReporter(options.getApplication(), options, session, logger, startupTime);
        settingsController = new SettingsController(options.getApplication(), options, logger, reporter);
        settingsController.setExecutor(backgroundExecutor);
        // This context is registered as a registrar itself, so the core objects listed in
        // getComponents can be injected into the product components.
        runtime = new ComponentRuntime(Arrays.asList(this, new NetworkMonitorRegistrar(), new ApmCustomEventRegistrar(),
                new PerformanceRegistrar(), new CrashAnalysisLagRegistrar(), new ApmCrashAnalysisRegistrar(),
                new ApmMemMonitorRegistrar(), new ApmRemoteLogRegistrar()));
    }

    /**
     * The products are built first, so that the rule transforms they register are in place before
     * any settings are parsed.
     */
    void start() {
        runtime.initializeEagerComponents();
        settingsController.init();
        // Kept only as a local. All its setters run before init, which then reads the options.
        ApmTimestampReporter timestampReporter = new ApmTimestampReporter();
        timestampReporter.setSettingsController(settingsController);
        timestampReporter.setReporter(reporter);
        timestampReporter.setStartupTime(startupTime);
        timestampReporter.setExecutor(backgroundExecutor);
        timestampReporter.init(options);
    }

    /**
     * Null until Apm.start.
     */
    @Nullable
    public static ApmContext getInstance() {
        return instance;
    }

    @NonNull
    public static ApmSession getApmSession() {
        // Throws NullPointerException before Apm.start, because instance is still null.
        return instance.session;
    }

    @NonNull
    public ApmOptions getOptions() {
        return options;
    }

    /**
     * Null when no component provides the type, or its factory gave null.
     */
    @Nullable
    public <T> T get(@NonNull Class<T> type) {
        return runtime.get(type);
    }

    @Override
    @NonNull
    public List<Component<?>> getComponents() {
        // Each entry binds a type to an object that already exists. CustomKeyValues is offered
        // both as provider and as Subscriber, and the executor is offered only under the
        // Background qualifier.
        return Arrays.asList(
                Component.of(ApmContext.class, this),
                Component.of(ApmOptions.class, options),
                Component.of(ApmSession.class, session),
                Component.of(StartupTime.class, startupTime),
                Component.of(Logger.class, logger),
                Component.of(Reporter.class, reporter),
                Component.of(SettingProvider.class, settingsController),
                Component.of(UserProvider.class, UserInfo.INSTANCE),
                Component.of(PrivacySwitchProvider.class, PrivacySwitches.getInstance()),
                Component.of(CustomKeyValueProvider.class, CustomKeyValues.getInstance()),
                Component.of(Subscriber.class, CustomKeyValues.getInstance()),
                Component.of(Qualified.qualified(Background.class, ExecutorService.class), backgroundExecutor),
                DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("apm", "1.9.0"));
    }
}
