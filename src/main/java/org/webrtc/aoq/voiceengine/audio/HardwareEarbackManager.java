package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Hardware earback (the device's own in-ear monitoring of the microphone). It comes from a
 * phone maker's audio kit, which stock Android does not have: this manager reports it
 * unsupported, and its enable and volume calls do nothing.
 */
public final class HardwareEarbackManager {
    private static final String TAG = "HardwareEarbackManager";
    private static HardwareEarbackManager instance;

    private HardwareEarbackManager() {}

    public static synchronized HardwareEarbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new HardwareEarbackManager();
        }
        return instance;
    }

    public void init() {
        AlivcLog.i(TAG, "[audio]::init, supported: " + isHardwareEarbackSupported());
    }

    public void destroy() {
        AlivcLog.i(TAG, "[audio]::destroy");
    }

    public boolean isHardwareEarbackSupported() {
        return false;
    }

    public void enableHardwareEarback(boolean enable) {
        AlivcLog.i(TAG, "[audio]::enableHardwareEarback " + enable + " not supported");
    }

    public void setHardwareEarbackVolume(int volume) {
        AlivcLog.i(TAG, "[audio]::setHardwareEarbackVolume " + volume + " not supported");
    }
}
