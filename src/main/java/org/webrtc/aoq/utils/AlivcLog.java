/*
 * Forwards each tag and message unchanged to android.util.Log at info, debug, warning or error
 * level; the private constructor leaves static calls as the only use.
 */
package org.webrtc.aoq.utils;

import android.util.Log;

/**
 * The SDK's log calls, written to Android's log.
 */
public final class AlivcLog {
    private AlivcLog() {}

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
