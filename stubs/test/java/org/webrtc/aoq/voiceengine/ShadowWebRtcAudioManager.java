package org.webrtc.aoq.voiceengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.alibaba.aoq.clientsdk.AoqClientListener;
import com.alibaba.aoq.clientsdk.ShadowAoqClientEngineImpl;

/**
 * Stand-in for the native side of WebRtcAudioManager (its natives in the aoq_client_sdk
 * library, not to be had here): it keeps what Java hands it, the cached playout and record
 * parameters and audio features, and the last route, interruption, focus and volumes reported,
 * with the native handle they came with. Route, interruption and focus go on to the listener of
 * the engine stand-in that built this manager, as the native engine reports them.
 */
@Implements(WebRtcAudioManager.class)
public class ShadowWebRtcAudioManager {
    public long nativeAudioManager;
    public int playoutSampleRate, playoutChannels, outputBufferSize;
    public int recordSampleRate, recordChannels, inputBufferSize;
    /** hardwareAEC, hardwareAGC, hardwareNS, lowLatOut, lowLatIn, proAudio; null until cached. */
    public boolean[] audioFeatures;
    public Integer route, focus;
    public Boolean interrupted;
    public int mediaVolume = -1, voiceVolume = -1;

    @Implementation
    protected void nativeCacheAudioPlayoutParameters(int sampleRate, int channels, int outputBufferSize, long nativeAudioManager) {
        playoutSampleRate = sampleRate;
        playoutChannels = channels;
        this.outputBufferSize = outputBufferSize;
        this.nativeAudioManager = nativeAudioManager;
    }

    @Implementation
    protected void nativeCacheAudioRecordParameters(int sampleRate, int channels, int inputBufferSize, long nativeAudioManager) {
        recordSampleRate = sampleRate;
        recordChannels = channels;
        this.inputBufferSize = inputBufferSize;
        this.nativeAudioManager = nativeAudioManager;
    }

    @Implementation
    protected void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC, boolean hardwareNS,
            boolean lowLatOut, boolean lowLatIn, boolean proAudio, long nativeAudioManager) {
        audioFeatures = new boolean[] {hardwareAEC, hardwareAGC, hardwareNS, lowLatOut, lowLatIn, proAudio};
        this.nativeAudioManager = nativeAudioManager;
    }

    @Implementation
    protected void nativeOnAudioRouteChanged(int audioDevice, long nativeAudioManager) {
        route = audioDevice;
        this.nativeAudioManager = nativeAudioManager;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioManager);
        if (listener != null) {
            listener.onAudioDeviceRouteChanged(audioDevice);
        }
    }

    @Implementation
    protected void nativeOnAudioInterrupted(boolean interruptionBegin, long nativeAudioManager) {
        interrupted = interruptionBegin;
        this.nativeAudioManager = nativeAudioManager;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioManager);
        if (listener != null) {
            listener.onAudioDeviceInterrupted(interruptionBegin);
        }
    }

    @Implementation
    protected void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager) {
        focus = audioFocusChanged;
        this.nativeAudioManager = nativeAudioManager;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioManager);
        if (listener != null) {
            listener.onAudioDeviceFocusChanged(audioFocusChanged);
        }
    }

    @Implementation
    protected void nativeOnAudioVolumeChanged(int mediaVolume, int voiceVolume, long nativeAudioManager) {
        this.mediaVolume = mediaVolume;
        this.voiceVolume = voiceVolume;
        this.nativeAudioManager = nativeAudioManager;
    }
}
