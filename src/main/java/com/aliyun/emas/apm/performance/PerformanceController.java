/*
 * Central object of the performance product: it owns the launch and page session controllers and
 * keeps the page report trigger in line with the page event rule. The constructor ends in init,
 * which registers this controller with ActivityDispatcher, installs setting transforms for startup
 * and page, requests the page rule asynchronously and creates both sessions on the executor.
 * Sessions are built lazily with double-checked locking on this, so the executor task and any
 * earlier caller share one instance of each.
 */
package com.aliyun.emas.apm.performance;

import android.content.Context;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

public class PerformanceController {
    private boolean customLaunchEnd = false;
    /**
     * Volatile so that the unlocked first check in the getters sees a fully built controller
     * published by another thread.
     */
    private volatile SessionController launchSession;
    private volatile SessionController pageSession;

    private final Reporter reporter;
    private final ApmOptions options;
    private final ApmSession session;
    private final StartupTime startupTime;
    private final ExecutorService executor;
    private final Logger logger;

    private SettingProvider settingProvider;

    public PerformanceController(ApmContext apmContext,
                                 ApmSession session,
                                 SettingProvider settingProvider,
                                 Reporter reporter,
                                 ApmOptions options,
                                 StartupTime startupTime,
                                 ExecutorService executor,
                                 Logger logger,
                                 boolean isCustomLaunchEnd) {
        this.settingProvider = settingProvider;
        this.reporter = reporter;
        this.options = options;
        this.session = session;
        this.startupTime = startupTime;
        this.executor = executor;
        this.logger = logger;
        this.customLaunchEnd = isCustomLaunchEnd;
        // init publishes this to ActivityDispatcher before the constructor returns, so every field
        // that init or later callbacks read must be assigned before it. pageReportTrigger is a
        // field initializer, so it is already set when the constructor body runs.
        this.init();
    }

    private ReportTrigger pageReportTrigger = new ReportTrigger() {
        @Override
        public String name() {
            return "page";
        }

        @Override
        public void onReportTrigger(TriggerType type) {
            // On a switch to background or a periodic tick, the current page session is closed.
            // The rule is then read again synchronously, so a changed interval or a disabled rule
            // updates the trigger registration.
            if (type == TriggerType.SWITCHING_BG || type == TriggerType.PERIODIC) {
                getPageSession().closeSession();
                EventRule eventRule = settingProvider.getEventRuleSync("page");
                applyEventRule(PerformanceController.this, eventRule);
            }
        }
    };

    private void startSessions() {
        getLaunchSession();
        getPageSession();
    }

    private void init() {
        ActivityDispatcher.shared().setCore(this);
        settingProvider.setTransform("startup", new StartupTransform());
        settingProvider.setTransform("page", new PageTransform());
        // The success listener runs on the executor; if the task fails, no listener runs and the
        // trigger is not registered here.
        settingProvider.getEventRuleAsync("page")
                .addOnSuccessListener(executor, eventRule -> updateReportTrigger(eventRule));
        // Sessions are created off the caller's thread, although getLaunchSession or
        // getPageSession may create them first if they are called sooner.
        executor.execute(this::startSessions);
    }

    public Logger getLogger() {
        return this.logger;
    }

    public SessionController getPageSession() {
        // The volatile read skips the lock once the controller exists, and the second check inside
        // the lock stops two threads from both creating one.
        if (pageSession == null) {
            synchronized (this) {
                if (pageSession == null) {
                    pageSession = new PageSessionController(getAppContext(),
                            options,
                            session,
                            startupTime,
                            PERF_PAGE_STORE,
                            logger,
                            reporter,
                            settingProvider,
                            executor);
                }
            }
        }
        return pageSession;
    }

    public SettingProvider getSettingProvider() {
        return settingProvider;
    }

    public boolean isCustomLaunchEnd() {
        return customLaunchEnd;
    }

    public static void applyEventRule(PerformanceController controller, EventRule eventRule) {
        controller.updateReportTrigger(eventRule);
    }

    public Context getAppContext(){
        return this.options.getApplication().getApplicationContext();
    }

    public SessionController getLaunchSession() {
        if (launchSession == null) {
            synchronized (this) {
                if (launchSession == null) {
                    launchSession = new LaunchSessionController(getAppContext(),
                            options,
                            session,
                            startupTime,
                            PERF_LAUNCH_STORE,
                            logger,
                            reporter,
                            settingProvider,
                            executor);
                }
            }
        }
        return launchSession;
    }

    private void updateReportTrigger(EventRule eventRule) {
        // A null rule or one that isn't a TriggerEventRule fails instanceof and removes the
        // trigger, and so does a disabled rule. Only an enabled TriggerEventRule registers the
        // trigger, using its interval.
        if (eventRule instanceof TriggerEventRule) {
            if (eventRule.isEnable()) {
                TriggerEventRule triggerEventRule = (TriggerEventRule) eventRule;
                reporter.addReportTrigger(pageReportTrigger, triggerEventRule.getTriggerInterval());
            } else {
                reporter.removeReportTrigger(pageReportTrigger);
            }
        } else {
            reporter.removeReportTrigger(pageReportTrigger);
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Store names passed to the session controllers, which resolve to .perf.launch and .perf.page.
     */
    private static final String PERF_STORE_PREFIX = ".perf.";
    private static final String PERF_LAUNCH_STORE = PERF_STORE_PREFIX + "launch";
    private static final String PERF_PAGE_STORE = PERF_STORE_PREFIX + "page";
}
