/*
 * Builds the performance product. create looks up the PerformanceOptions entry among the app's
 * product options to read the custom launch-end flag, then constructs the PerformanceController,
 * whose constructor starts all of its work. The returned core only holds that controller.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmProductOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class PerformanceCore {
    private PerformanceController controller;

    private PerformanceCore(PerformanceController controller) {
        this.controller = controller;
    }

    public static PerformanceCore create(ApmContext apmContext,
                                         ApmSession session,
                                         SettingProvider settingProvider,
                                         Reporter reporter,
                                         ApmOptions options,
                                         StartupTime startupTime,
                                         ExecutorService executor,
                                         Logger logger) {
        PerformanceOptions performanceOptions =
                (PerformanceOptions) findProductOptions(options.getProductOptions(), PerformanceOptions.class);
        // With no PerformanceOptions configured, the flag defaults to false.
        boolean isCustomLaunchEnd = performanceOptions != null ? performanceOptions.isCustomLaunchEnd() : false;

        PerformanceController controller = new PerformanceController(apmContext,
                session,
                settingProvider,
                reporter,
                options,
                startupTime,
                executor,
                logger,
                isCustomLaunchEnd);
        return new PerformanceCore(controller);
    }

    /**
     * Returns the first entry in list order that is an instance of optionsClass, subclasses
     * included; a null or empty list, or no match, gives null.
     */
    public static ApmProductOptions findProductOptions(List productOptionsList, Class optionsClass) {
        if (productOptionsList == null || productOptionsList.isEmpty()) {
            return null;
        }
        // The unchecked cast assumes every element is an ApmProductOptions; an element of another
        // type would throw ClassCastException.
        for (ApmProductOptions option : (List<ApmProductOptions>) productOptionsList) {
            if (optionsClass.isInstance(option)) {
                return (ApmProductOptions) optionsClass.cast(option);
            }
        }
        return null;
    }
}
