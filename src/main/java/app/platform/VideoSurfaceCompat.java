/*
 * Decides whether Flutter's renderer should be forced to use GL textures for surface producers,
 * and lets Dart flip that switch over a method channel. At startup, forceGlTexturesIfNeeded forces
 * it if the device matches a manufacturer, hardware or installer check, or if a flag was saved
 * earlier in private shared preferences. From Dart, "fallback" sets the renderer flag at once, and
 * "remember" stores the preference so a later forceGlTexturesIfNeeded call forces it. The forced
 * state lives only in a static field of FlutterRenderer, shared by every engine in the process.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class VideoSurfaceCompat {
    @NotNull
    public static final VideoSurfaceCompat INSTANCE = new VideoSurfaceCompat();

    @NotNull
    public static final String videoSurfaceChannel = "com.zhiji.zalbevio/video_surface";

    @NotNull
    public static final String prefsName = "video_surface_compat";

    @NotNull
    public static final String surfaceTextureKey = "surface_texture";

    @NotNull
    public static final String appStorePackage = "com.zhuoyi.appstore.lite";

    /**
     * Binds the handler to the engine's binary messenger under the channel name; the captured
     * context is used only when "remember" reaches preferences.
     */
    public final void registerChannel(@NotNull FlutterEngine engine, @NotNull Context context) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(context, "context");
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), videoSurfaceChannel);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(context, call, result));
    }

    public final void forceGlTexturesIfNeeded(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns early only when the device check fails and no flag was remembered; a missing key
        // reads as false.
        if (!isCompatDevice(context) && !getPrefs(context).getBoolean(surfaceTextureKey, false)) {
            return;
        }
        forceSurfaceProducerGlTextures();
    }

    public static final void handleMethodCall(Context context, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        // Replies false when the flag was already set, so Dart can tell whether this call changed
        // anything; otherwise it sets the flag and replies true.
        if (Intrinsics.areEqual(method, "fallback")) {
            if (INSTANCE.isGlTexturesForced()) {
                result.success(false);
                return;
            }
            INSTANCE.forceSurfaceProducerGlTextures();
            result.success(true);
            return;
        }

        if (Intrinsics.areEqual(method, "remember")) {
            // apply() writes asynchronously and leaves the current renderer untouched; it only
            // changes what forceGlTexturesIfNeeded sees later.
            INSTANCE.getPrefs(context).edit().putBoolean(surfaceTextureKey, true).apply();
            result.success(null);
            return;
        }

        // Any method name other than the two above gets notImplemented.
        result.notImplemented();
    }

    @SuppressLint("VisibleForTests")
    public final boolean isGlTexturesForced() {
        // Reads a static, process-wide flag, so the answer is the same for every engine and
        // context.
        return FlutterRenderer.debugForceSurfaceProducerGlTextures;
    }

    @SuppressLint("VisibleForTests")
    public final void forceSurfaceProducerGlTextures() {
        FlutterRenderer.debugForceSurfaceProducerGlTextures = true;
    }

    public final boolean isCompatDevice(Context context) {
        // Both checks ignore case: a manufacturer of "huawei", or a hardware string containing
        // "KIRIN" anywhere, counts as a match before the installer lookup runs.
        if (StringsKt.equals(Build.MANUFACTURER, "HUAWEI", true)) {
            return true;
        }
        String hardware = Build.HARDWARE;
        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
        if (StringsKt.contains(hardware, "kirin", true)) {
            return true;
        }
        String installer = getInstallerPackage(context);
        // A null installer never equals the package name, so an unknown installer counts as no
        // match.
        return Intrinsics.areEqual(installer, appStorePackage);
    }

    // Returns null when the installer cannot be determined.
    public final String getInstallerPackage(Context context) {
        String installer;
        try {
            PackageManager packageManager = context.getPackageManager();
            // On API 30 and later the install source info is queried; older versions use
            // getInstallerPackageName.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Throwable e) {
            // Any error, such as the package not being found, is turned into null instead of
            // propagating.
            installer = null;
        }
        return installer;
    }

    public final SharedPreferences getPrefs(Context context) {
        // The startup check and the "remember" call read and write this same named file;
        // MODE_PRIVATE keeps it to this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
