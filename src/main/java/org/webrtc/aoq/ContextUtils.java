package org.webrtc.aoq;

import android.content.Context;

/**
 * Holds the application context for the parts that native code creates without one.
 */
public final class ContextUtils {
    private static Context applicationContext;

    private ContextUtils() {}

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
