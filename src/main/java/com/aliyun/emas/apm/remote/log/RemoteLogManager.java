/*
 * Process-wide singleton that turns the remote "tlog" event rule into report scheduling. start
 * stores the settings provider, then asks it for the rule twice. The first request goes through
 * fetchRule, whose callback asks ReportScheduler to query for tasks when the rule is enabled. The
 * second sets the scheduler's minimum interval and registers a PullTrigger with the reporter.
 * refresh and fetchRule repeat only the query path, and they do nothing until start has stored a
 * provider.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

public class RemoteLogManager {

    // Provides the remote rules, null until start is called
    private SettingProvider settingProvider;

    /**
     * Executes fetchRule for pull remote rules.
     */
    public void refresh() {
        fetchRule();
    }

    private RemoteLogManager() {
    }

    public static abstract class SingletonHolder {
        private static RemoteLogManager instance = new RemoteLogManager();

        public static RemoteLogManager getInstance() {
            return instance;
        }
    }

    public static RemoteLogManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Fetches config for pullModel.
     */
    public void fetchRule() {
        // Reading the field once keeps the null check and the async request on the same provider.
        SettingProvider manager = settingProvider;
        if (manager == null) {
            return;
        }
        manager.getEventRuleAsync("tlog")
                .addOnSuccessListener(RemoteLogManager::applyPullRule);
    }

    /**
     * Starts scheduled task, setup event listeners for report trigger.
     *
     * @param reporter the reporter that takes the report trigger.
     */
    public void start(Reporter reporter, SettingProvider settingProvider) {
        this.settingProvider = settingProvider;
        // Must follow the assignment above, since fetchRule returns early while the field is null.
        fetchRule();

        settingProvider.getEventRuleAsync("tlog")
                .addOnSuccessListener((rule) -> {
                    applyRule(reporter, rule);
                });
    }

    private void applyRule(Reporter reporter, EventRule rule) {
        // A null rule, or one that is not a PullEventRule, turns pull mode off: the scheduler
        // minimum goes to 0 and the trigger is added with interval 0. For example, a PullEventRule
        // with pull enabled and interval 60000 sets both the scheduler minimum and the trigger
        // interval to 60000.
        PullEventRule pullEventRule = rule instanceof PullEventRule ? (PullEventRule) rule : null;
        boolean pullModel = pullEventRule != null && pullEventRule.isPullEnabled();
        Integer configMode = pullEventRule == null ? null : pullEventRule.getPullMode();
        Long pullIntervalMs = pullEventRule == null ? null : pullEventRule.getPullInterval();
        long interval = 0L;
        if (pullModel) {
            interval = pullIntervalMs;
            ReportScheduler.getInstance().setMinIntervalMillis(interval);
        } else {
            ReportScheduler.getInstance().setMinIntervalMillis(0L);
        }
        ApmLogger.getInstance().log(LogLevel.D, "setting config: eventId=" + "tlog" + ", enable=" + (rule == null ? false : rule.isEnable()) + ", pullModel=" + configMode + ", pullInterval=" + pullIntervalMs);
        reporter.addReportTrigger(new PullTrigger(this, pullModel), interval);
    }

    // requests a pull of remote log tasks when the rule is enabled
    private static void applyPullRule(EventRule eventRule) {
        if (eventRule == null) {
            return;
        }
        if (!eventRule.isEnable()) {
            ApmLogger.getInstance().log(LogLevel.D, "remote log is disabled, won't pull task");
            return;
        }
        ReportScheduler.getInstance()
                .requestQueryIfDue();
    }
}
