package com.alibaba.sdk.android.networkmonitor;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the network monitor library (outside code, not served): create gives a monitor
 * that watches nothing and reports nothing.
 */
public class ApmNetworkMonitor {
    private ApmNetworkMonitor() {
    }

    public static ApmNetworkMonitor create(ApmSession session, SettingProvider settingProvider, Reporter reporter,
            ApmOptions options, StartupTime startupTime, CustomKeyValueProvider customKeyValueProvider,
            PrivacySwitchProvider privacySwitchProvider, ExecutorService executor, Logger logger) {
        return new ApmNetworkMonitor();
    }
}
