/*
 * Turns a fixed list of the app's own components on or off together through the package manager.
 * The work goes through one shared singleton instance, and each class name in the static array is
 * resolved against the calling context's package name.
 */
package app.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ServiceComponentManager {
    @NotNull
    public static final ServiceComponentManager INSTANCE = new ServiceComponentManager();

    @NotNull
    public static final String[] componentNames = {
            "com.ryanheise.audioservice.AudioService",
            "com.ryanheise.audioservice.MediaButtonReceiver"
    };

    public final void setServicesEnabled(@NotNull Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Maps the flag to an explicit enabled or disabled state rather than the default state, so
        // the setting overrides what the manifest declares.
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager packageManager = context.getPackageManager();
        for (String componentName : componentNames) {
            // Each component is changed with its own call, and DONT_KILL_APP applies the change
            // without killing the running app process.
            packageManager.setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(), componentName),
                    state,
                    PackageManager.DONT_KILL_APP
            );
        }
    }
}
