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
    protected void nativeCacheAudioPlayoutParameters(int sampleRate, int channels, int outputBufferSize, long nativeAudioRecord) {
        playoutSampleRate = sampleRate;
        playoutChannels = channels;
        this.outputBufferSize = outputBufferSize;
        nativeAudioManager = nativeAudioRecord;
    }

    @Implementation
    protected void nativeCacheAudioRecordParameters(int sampleRate, int channels, int inputBufferSize, long nativeAudioRecord) {
        recordSampleRate = sampleRate;
        recordChannels = channels;
        this.inputBufferSize = inputBufferSize;
        nativeAudioManager = nativeAudioRecord;
    }

    @Implementation
    protected void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC, boolean hardwareNS,
            boolean lowLatOut, boolean lowLatIn, boolean proAudio, long nativeAudioRecord) {
        audioFeatures = new boolean[] {hardwareAEC, hardwareAGC, hardwareNS, lowLatOut, lowLatIn, proAudio};
        nativeAudioManager = nativeAudioRecord;
    }

    @Implementation
    protected void nativeOnAudioRouteChanged(int audioDevice, long nativeAudioRecord) {
        route = audioDevice;
        nativeAudioManager = nativeAudioRecord;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioRecord);
        if (listener != null) {
            listener.onAudioDeviceRouteChanged(audioDevice);
        }
    }

    @Implementation
    protected void nativeOnAudioInterrupted(boolean interruptionBegin, long nativeAudioRecord) {
        interrupted = interruptionBegin;
        nativeAudioManager = nativeAudioRecord;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioRecord);
        if (listener != null) {
            listener.onAudioDeviceInterrupted(interruptionBegin);
        }
    }

    @Implementation
    protected void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioRecord) {
        focus = audioFocusChanged;
        nativeAudioManager = nativeAudioRecord;
        AoqClientListener listener = ShadowAoqClientEngineImpl.listener(nativeAudioRecord);
        if (listener != null) {
            listener.onAudioDeviceFocusChanged(audioFocusChanged);
        }
    }

    @Implementation
    protected void nativeOnAudioVolumeChanged(int mediaVolume, int voiceVolume, long nativeAudioRecord) {
        this.mediaVolume = mediaVolume;
        this.voiceVolume = voiceVolume;
        nativeAudioManager = nativeAudioRecord;
    }
}
