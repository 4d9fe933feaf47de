/*
 * Maps configuration calls from Dart onto the APM SDK: the Flutter logger level is translated to
 * the SDK's LoggerLevel and applied globally through Apm, while environment selection is accepted
 * and ignored.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.logger.LoggerLevel;

import androidx.annotation.NonNull;

public class ApmConfigurationPlatformApiImpl implements GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi {
    @Override
    public void setLoggerLevel(@NonNull GeneratedApmConfigurationPlatformApi.ApmLoggerLevel apmLoggerLevel) {
        // INFO is kept if no case matches; NOTICE has no SDK counterpart and is folded into INFO,
        // and WARNING maps to the SDK's WARN.
        LoggerLevel loggerLevel = LoggerLevel.INFO;
        switch (apmLoggerLevel) {
            case ERROR: {
                loggerLevel = LoggerLevel.ERROR;
                break;
            }
            case INFO: {
                loggerLevel = LoggerLevel.INFO;
                break;
            }
            case NOTICE: {
                loggerLevel = LoggerLevel.INFO;
                break;
            }
            case DEBUG: {
                loggerLevel = LoggerLevel.DEBUG;
                break;
            }
            case WARNING: {
                loggerLevel = LoggerLevel.WARN;
                break;
            }
        }
        Apm.setLoggerLevel(loggerLevel);
    }

    @Override
    public void setEnvironment(@NonNull GeneratedApmConfigurationPlatformApi.ApmEnvironment apmEnvironment) {
        // Intentionally a no-op.
        return;
    }
}
