/*
 * Registers the Android side of the plugin: when the Flutter engine attaches, one handler object
 * per message API is bound to the engine's binary messenger, so calls from Dart reach the native
 * APM SDK through the Impl classes.
 */
package com.aliyun.emas.apm.flutter;

import android.app.Application;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import androidx.annotation.NonNull;

/** AlicloudApmPlugin */
public class AlicloudApmPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context is cast to Application because ApmPlatformApiImpl holds it and
        // later passes it into the SDK options built in start.
        GeneratedApmPlatformApi.ApmPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(),
                new ApmPlatformApiImpl((Application) flutterPluginBinding.getApplicationContext()));
        GeneratedCrashAnalysisPlatformApi.CrashAnalysisPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(), new CrashAnalysisPlatformApiImpl());
        GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(),new ApmConfigurationPlatformApiImpl());
        GeneratedPerformanceLaunchPlatformApi.PerformanceLaunchPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(),new PerformanceLaunchPlatformApiImpl());
        GeneratedRemoteLogPlatformApi.RemoteLogPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(),new RemoteLogPlatformApiImpl());
        GeneratedCustomEventPlatformApi.CustomEventPlatformApi.setup(flutterPluginBinding.getBinaryMessenger(),new CustomEventPlatformApiImpl());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
