/*
 * Bridges the core APM calls from Dart to the static Apm SDK entry points: custom key/value
 * properties, user identity and startup. start builds ApmOptions from the Dart message plus the
 * Application held since construction, then hands them to Apm.preStart before calling Apm.start.
 * Optional fields are applied only when non-empty, and component names from Dart are translated
 * into SDK component classes.
 */
package com.aliyun.emas.apm.flutter;

import android.app.Application;
import android.text.TextUtils;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent;
import com.aliyun.emas.apm.custom.event.ApmCustomEventComponent;
import com.aliyun.emas.apm.performance.ApmPerformanceComponent;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogComponent;

import java.util.List;

import androidx.annotation.NonNull;

public class ApmPlatformApiImpl implements GeneratedApmPlatformApi.ApmPlatformApi {
    /**
     * Supplied by the plugin at attach time; start needs it because the options builder takes the
     * Application.
     */
    private final Application application;

    public ApmPlatformApiImpl(Application application) {
        this.application = application;
    }


    @Override
    public void setCustomProperties(@NonNull List<GeneratedApmPlatformApi.CustomKeyValueMessage> customKeyValueMessages) {
        // Each entry goes through setCustomProperty, so an entry with a null value is skipped on
        // its own while the rest are still applied.
        for (GeneratedApmPlatformApi.CustomKeyValueMessage data : customKeyValueMessages) {
            setCustomProperty(data);
        }
    }

    @Override
    public void setCustomProperty(@NonNull GeneratedApmPlatformApi.CustomKeyValueMessage customKeyValueMessage) {
        // With a null value no SDK call is made at all, so any value set earlier for that key is
        // left as it was.
        if (customKeyValueMessage.getValue() != null) {
            Apm.setCustomKey(customKeyValueMessage.getKey(), customKeyValueMessage.getValue());
        }

    }

    @Override
    public void setUserId(@NonNull String userId) {
        Apm.setUserId(userId);
    }
    @Override
    public void setUserNick(@NonNull String userNick) {
        Apm.setUserNick(userNick);
    }


    @Override
    public void start(@NonNull GeneratedApmPlatformApi.ApmOptionsMessage apmOptionsMessage) {
        // App key and secret are passed as received, null included; only the fields below are
        // guarded.
        ApmOptions.Builder builder = new ApmOptions.Builder()
            .setAppKey(apmOptionsMessage.getAppKey())
            .setAppSecret(apmOptionsMessage.getAppSecret())
            .setApplication(application);
        // TextUtils.isEmpty treats both null and an empty string as absent, so either leaves the
        // builder without a channel set.
        if (!TextUtils.isEmpty(apmOptionsMessage.getChannel())) {
            builder.setChannel(apmOptionsMessage.getChannel());
        }
        if (!TextUtils.isEmpty(apmOptionsMessage.getAppRsaSecret())) {
            builder.setAppRsaSecret(apmOptionsMessage.getAppRsaSecret());
        }
        if (!TextUtils.isEmpty(apmOptionsMessage.getUserId())) {
            builder.setUserId(apmOptionsMessage.getUserId());
        }
        if (!TextUtils.isEmpty(apmOptionsMessage.getUserNick())) {
            builder.setUserNick(apmOptionsMessage.getUserNick());
        }
        if (apmOptionsMessage.getComponents() != null
                && apmOptionsMessage.getComponents().size() > 0) {
            // Names are matched exactly and case-sensitively; null or unknown names, for example
            // "Performance", are skipped, so a list with no known names adds no components.
            for (String component : apmOptionsMessage.getComponents()) {
                if (component == null) {
                    continue;
                }
                if (TextUtils.equals("crashAnalysis", component)) {
                    builder.addComponent(ApmCrashAnalysisComponent.class);
                    continue;
                }
                if (TextUtils.equals("performance", component)) {
                    builder.addComponent(ApmPerformanceComponent.class);
                    continue;
                }
                if (TextUtils.equals("remoteLog", component)) {
                    builder.addComponent(ApmRemoteLogComponent.class);
                    continue;
                }
                if (TextUtils.equals("customEvent", component)) {
                    builder.addComponent(ApmCustomEventComponent.class);
                    continue;
                }
            }
        }
        ApmOptions apmOptions = builder.build();
        // start takes no arguments, so the options reach the SDK only through this preStart call
        // made just before it.
        Apm.preStart(apmOptions);
        Apm.start();
    }
}
