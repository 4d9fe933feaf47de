package org.webrtc.aoq.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Small helpers of the audio device code: API level checks, the default sample rate, asserts
 * and permission checks.
 */
public final class WebRtcAudioUtils {
    // The rate used when the device reports none. Nothing in this program overrides it.
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

    private WebRtcAudioUtils() {}

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isDefaultSampleRateOverridden() {
        return false;
    }

    public static int getDefaultSampleRateHz() {
        return DEFAULT_SAMPLE_RATE_HZ;
    }

    // The calling thread, for log lines.
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
