package org.webrtc.aoq.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * Whether the platform's audio effects can stand in for the engine's own echo canceller and
 * noise suppressor.
 */
public final class WebRtcAudioEffects {
    private WebRtcAudioEffects() {}

    public static boolean canUseAcousticEchoCanceler() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean canUseNoiseSuppressor() {
        return NoiseSuppressor.isAvailable();
    }
}
