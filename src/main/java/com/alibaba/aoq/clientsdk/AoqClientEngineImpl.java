/*
 * Bridges a client engine API to a native library over JNI through a single instance that
 * createEngineInternal builds or refreshes and destroyInternal tears down under a shared lock. A
 * zero nativeEngineHandle means no engine exists. Public methods check it first and return a
 * state-invalid code instead of calling native code. Most methods log, flatten config objects into
 * ints or arrays, make one native call and log the result. Render views sit in per-track adapter
 * maps. Screen sharing is delegated to a manager that calls back into this class. A device monitor
 * and an orientation listener push app, network and rotation state into the engine.
 */
package com.alibaba.aoq.clientsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitor;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * The single engine object. Its constructor is private, so instances come only from
 * createEngineInternal, which stores and reuses one in sInstance.
 */
@SuppressWarnings("unused")
public final class AoqClientEngineImpl extends AoqClientEngine {

    /**
     * Log tag for every call here. Each public API method logs an "[API] start" line and an "[API]
     * end" line with its result under this tag.
     */
    private static final String TAG = "AoqClientEngineImpl";

    static {
        // Loads the native library when the class is initialized, before any native method can be
        // reached. A load failure is swallowed, so the class still initializes, and the first
        // native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("aoq_client_sdk");
        } catch (UnsatisfiedLinkError ignore) {
            // load failure is ignored
        }
    }

    // singleton
    @Nullable private static AoqClientEngineImpl sInstance;
    /**
     * Guards sInstance in create and destroy. It also serializes applyRenderView, so view binding
     * cannot interleave with releaseNative while destroyInternal holds the lock.
     */
    private  static final Object sLock = new Object();

    // client begin
    @Nullable private Context appContext;
    /**
     * Opaque native engine pointer. Zero means no engine: before setupNative creates one, when
     * creation returned zero, or after releaseNative. Every public call checks it, and the
     * screen-frame methods copy it to a local so that the check and the native call use the same
     * value.
     */
    private long nativeEngineHandle;
    /**
     * Native wrapper around the Java listener. It is passed into nativeCreateEngine, so it is
     * created before the engine and destroyed after it in releaseNative.
     */
    private long nativeListenerHandle;
    /**
     * Java listener kept so screen capture state can be delivered from Java code. It is replaced
     * on every createEngineInternal call.
     */
    @Nullable private AoqClientListener listener;
    /**
     * Native audio frame observer, created once in setupNative. The same handle goes to both
     * enableAudioFrameObserver and setAudioFrameObserver, which attaches the Java listener to it.
     */
    private long nativeAudioFrameObserverHandle;
    /**
     * Native video frame observer, created once in setupNative. Unlike the audio handle, only
     * setVideoFrameObserver passes it to native code.
     */
    private long nativeVideoFrameObserverHandle;
    /**
     * Adapters for views showing local tracks, keyed by the int code of the track type. There is
     * at most one entry per track, and it is replaced whenever a new view is set for that track.
     */
    private final @NonNull Map<Integer, AoqRenderViewAdapter> localRenderViewAdapters = new HashMap<>();
    /**
     * Adapters for views showing remote tracks, keyed like the local map. It is kept separate so
     * the same track type can have both a local and a remote view.
     */
    private final @NonNull Map<Integer, AoqRenderViewAdapter> remoteRenderViewAdapters = new HashMap<>();
    // client end

    // monitor begin
    @Nullable private AoqDeviceMonitor deviceMonitor;
    // monitor end

    // screen share begin
    @Nullable private AoqScreenShareManager screenShareManager;
    // screen share end

    // device orientation begin
    private AoqClientEngineImpl() {}

    /**
     * Sensor-based rotation listener. It is non-null only after a successful internal camera start
     * on a device that can detect orientation, until unregisterOrientationListener clears it.
     */
    @Nullable private OrientationEventListener mOrientationEventListener;
    /**
     * Second rotation trigger driven by configuration-change broadcasts. It is registered on
     * appContext and unregistered through the same context.
     */
    @Nullable private BroadcastReceiver mOrientationBroadcastReceiver;
    /**
     * Last display rotation sent to the engine, as a Display rotation constant. -1 means nothing
     * has been sent yet, so the next update is never skipped as unchanged.
     */
    private int mLastDisplayRotation = -1;
    // device orientation end

    @NonNull public static AoqClientEngineImpl createEngineInternal(
            @NonNull Context appContext,
            @NonNull AoqCreateConfig config,
            @NonNull AoqClientListener listener) {
        AlivcLog.i(TAG, "createEngineInternal [API] start");
        synchronized (sLock) {
            // The instance is created only once. Later calls reuse it and only refresh the
            // context, the listener and any native handles that are still zero.
            if (sInstance == null) {
                sInstance = new AoqClientEngineImpl();
            }
            // Prefers the application context over whatever context the caller passed. It falls
            // back to the given context when getApplicationContext returns null.
            Context context = appContext.getApplicationContext();
            if (context == null) {
                context = appContext;
            }
            // setupNative runs on every call. A second createEngineInternal with a new listener
            // therefore swaps the listener behind the existing native handle instead of building
            // another engine.
            sInstance.setupNative(context, config, listener);
            AlivcLog.i(TAG, "createEngineInternal [API] end");
            // The instance is returned even if nativeCreateEngine produced a zero handle. Its
            // methods then report a state-invalid code.
            return sInstance;
        }
    }

    /**
     * Always returns 0, including when no instance exists; a second call just logs and returns.
     */
    public static int destroyInternal() {
        AlivcLog.i(TAG, "destroyInternal [API] start");
        synchronized (sLock) {
            if (sInstance != null) {
                sInstance.releaseNative();
                // With sInstance cleared, the next createEngineInternal builds a fresh object
                // whose handles all start at zero.
                sInstance = null;
            }
            AlivcLog.i(TAG, "destroyInternal [API] end, " + 0);
        }
        return 0;
    }

    @NonNull public static String getVersionInternal() {
        // Static, so it needs no engine instance. A null native result becomes the empty string.
        final String version = nativeGetVersion();
        return (version == null) ? "" : version;
    }

    @Override public int addAudioExternalStream(@NonNull String streamId,
                                      @NonNull AoqAudioExternalStreamConfig config) {
        AlivcLog.i(TAG, "addAudioExternalStream [API] start, streamId=" + streamId
                + ",trackType=" + config.trackType.getValue()
                + ",channels=" + config.channels
                + ",sampleRate=" + config.sampleRate
                + ",enable3A=" + config.enable3A);
        // Same guard as in every API method below: with no native engine, the call is refused with
        // AoqECStateInvalid rather than passing a zero handle to native code.
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "addAudioExternalStream [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Enum fields go across JNI as their getValue codes; every other config field is passed
        // unchanged.
        final int r = nativeAddAudioExternalStream(nativeEngineHandle, streamId,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.channels,
                config.sampleRate,
                config.playoutVolume,
                config.publishVolume,
                config.maxBufferDuration,
                config.enable3A);
        AlivcLog.i(TAG, "addAudioExternalStream [API] end, " + r);
        return r;
    }

    @Override public void clearAudioExternalStreamBuffer(@NonNull String streamId,
                                                         int fadeoutMs) {
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] start, streamId=" + streamId
                + ",fadeoutMs=" + fadeoutMs);
        // This method has no result, so the no-engine case can only log an error and return.
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "clearAudioExternalStreamBuffer [API] end, null");
            return;
        }
        nativeClearAudioExternalStreamBuffer(nativeEngineHandle, streamId, fadeoutMs);
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] end");
    }

    @Override public int connect(@NonNull AoqConnectConfig config) {
        // A null relay list counts as zero relays, which produces zero-length arrays for native
        // code.
        final int relayCount = config.relayEndpoints == null
                ? 0
                : config.relayEndpoints.size();
        // Four parallel arrays with one slot per relay at the same index, because JNI receives the
        // relays as primitive arrays rather than objects.
        final @NonNull String[] endpoints = new String[relayCount];
        final int[] ports = new int[relayCount];
        final int[] tcpPorts = new int[relayCount];
        final int[] routeIndexes = new int[relayCount];
        AlivcLog.i(TAG, "connect [API] start, relayCount=" + relayCount
                + ",pubCount=" + (config.publishTracks == null ? 0 : config.publishTracks.size())
                + ",subCount=" + (config.subscribeTracks == null ? 0 : config.subscribeTracks.size()));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "connect [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        // Null entries keep their slot so indexes stay aligned. Such an entry's endpoint becomes
        // the empty string and both of its ports become 0.
        for (int i = 0; i < relayCount; i++) {
            final AoqRelayEndpoint ep = config.relayEndpoints.get(i);
            endpoints[i] = ep == null || ep.endpoint == null ? "" : ep.endpoint;
            ports[i] = ep == null ? 0 : ep.port;
            tcpPorts[i] = ep == null ? 0 : ep.tcpPort;
            // A null entry or a negative routeIndex falls back to the relay's list position.
            // Example: relays [A with routeIndex -1, B with routeIndex 3, null] give routeIndexes
            // [0, 3, 2].
            routeIndexes[i] = ep == null || ep.routeIndex < 0 ? i : ep.routeIndex;
        }

        // Null strings become empty strings. Each track list is split into a type array and a mode
        // array of equal length, so index i in both describes the same track.
        final int r = nativeConnect(nativeEngineHandle,
                config.token == null ? "" : config.token,
                config.sid == null ? "" : config.sid,
                config.certFingerprint == null ? "" : config.certFingerprint,
                endpoints,
                ports,
                tcpPorts,
                routeIndexes,
                config.workspaceIdHash == null ? "" : config.workspaceIdHash,
                tracksToTypes(config.publishTracks),
                tracksToTypes(config.subscribeTracks),
                tracksToTrackModes(config.publishTracks),
                tracksToTrackModes(config.subscribeTracks));
        AlivcLog.i(TAG, "connect [API] end, " + r);
        return r;
    }

    @Override public int disconnect() {
        AlivcLog.i(TAG, "disconnect [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "disconnect [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeDisconnect(nativeEngineHandle);
        AlivcLog.i(TAG, "disconnect [API] end, " + r);
        return r;
    }

    /**
     * The observer handle passed here is the same one setAudioFrameObserver attaches the Java
     * listener to.
     */
    @Override public int enableAudioFrameObserver(boolean enable,
                                                  @NonNull AoqAudioSource audioSource,
                                                  @NonNull AoqAudioObserverConfig config) {
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] start, enabled=" + enable
                + ",audioSource=" + audioSource.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channels=" + config.channels);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableAudioFrameObserver [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeEnableAudioFrameObserver(nativeEngineHandle,
                nativeAudioFrameObserverHandle,
                enable,
                audioSource.getValue(),
                config.sampleRate,
                config.channels,
                config.mode.getValue());
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] end, " + r);
        return r;
    }

    /**
     * The volume indication settings are passed as given; no interval or smoothing range is
     * checked on this side.
     */
    @Override public int enableLocalAudioVolumeIndication(@NonNull AoqAudioVolumeIndicationConfig config) {
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] start, reportSpeech=" + config.reportSpeech
                + ",interval=" + config.interval
                + ",smooth=" + config.smooth);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableLocalAudioVolumeIndication [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeEnableLocalAudioVolumeIndication(nativeEngineHandle,
                config.reportSpeech,
                config.interval,
                config.smooth);
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] end, " + r);
        return r;
    }

    /**
     * Turns sending on or off for one track type. Only the int code of trackType reaches native
     * code.
     */
    @Override public int enableSendMediaStream(@NonNull AoqTrackType trackType, boolean enable) {
        AlivcLog.i(TAG, "enableSendMediaStream [API] start, trackType=" + trackType.getValue()
                + ",enable=" + enable);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableSendMediaStream [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeEnableSendMediaStream(nativeEngineHandle, trackType.getValue(), enable);
        AlivcLog.i(TAG, "enableSendMediaStream [API] end, " + r);
        return r;
    }

    @Override public int enableSpeakerphone(boolean enable) {
        AlivcLog.i(TAG, "enableSpeakerphone [API] start, enable=" + enable);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableSpeakerphone [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeEnableSpeakerphone(nativeEngineHandle, enable);
        AlivcLog.i(TAG, "enableSpeakerphone [API] end, " + r);
        return r;
    }

    @Override public int enableVideoFrameObserver(boolean enable,
                                                  @NonNull AoqVideoSource videoSource,
                                                  @NonNull AoqVideoObserverConfig config) {
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] start, enabled=" + enable
                + ",videoSource=" + videoSource.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "enableVideoFrameObserver [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Unlike the audio variant, no observer handle is passed here; the video observer handle
        // is used only by setVideoFrameObserver.
        final int r = nativeEnableVideoFrameObserver(nativeEngineHandle,
                enable,
                videoSource.getValue(),
                config.trackType.getValue(),
                config.format.getValue(),
                config.alignment.getValue(),
                config.mode.getValue(),
                config.mirrorApplied);
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] end, " + r);
        return r;
    }

    @Override public int getAudioExternalStreamVolume(@NonNull String streamId,
                                     @NonNull AoqAudioStreamDirection direction) {
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] start, streamId=" + streamId
                + ",type=" + direction.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioExternalStreamVolume [API] end, " + -1);
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeGetAudioExternalStreamVolume(nativeEngineHandle, streamId, direction.getValue());
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] end, " + r);
        return r;
    }

    @Override public long getAudioFileCurrentPosition(@NonNull String fileId) {
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileCurrentPosition [API] end, " + -1);
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final long r = nativeGetAudioFileCurrentPosition(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] end, " + r);
        return r;
    }

    @Override public long getAudioFileDuration(@NonNull String fileId) {
        AlivcLog.i(TAG, "getAudioFileDuration [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileDuration [API] end, " + -1);
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final long r = nativeGetAudioFileDuration(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "getAudioFileDuration [API] end, " + r);
        return r;
    }

    @Override public int getAudioFileVolume(@NonNull String fileId,
                                                  @NonNull AoqAudioStreamDirection direction) {
        AlivcLog.i(TAG, "getAudioFileVolume [API] start, fileId=" + fileId
                + ",type=" + direction.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "getAudioFileVolume [API] end, " + -1);
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeGetAudioFileVolume(nativeEngineHandle, fileId, direction.getValue());
        AlivcLog.i(TAG, "getAudioFileVolume [API] end, " + r);
        return r;
    }

    /**
     * Targets a single track type with a fade-out, while pauseAudioPlayer takes only a fade
     * length.
     */
    @Override public int interruptAudioPlayer(@NonNull AoqTrackType trackType,
                                                    int fadeoutMs) {
        AlivcLog.i(TAG, "interruptAudioPlayer [API] start, trackType=" + trackType.getValue()
                + ",fadeMs=" + fadeoutMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "interruptAudioPlayer [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeInterruptAudioPlayer(nativeEngineHandle, trackType.getValue(), fadeoutMs);
        AlivcLog.i(TAG, "interruptAudioPlayer [API] end, " + r);
        return r;
    }

    @Override public boolean isSpeakerphoneEnabled() {
        AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "isSpeakerphoneEnabled [API] end, " + "false");
            return false;
        }
        // Answers from the Android AudioManager rather than from native code. The engine handle
        // above only gates the call.
        try {
            // Reads the context held by ContextUtils, which setupNative initializes with the
            // application context.
            final Context ctx = ContextUtils.getApplicationContext();
            if (ctx == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] context is null");
                return false;
            }

            // The telephony feature is used as the test for an earpiece. A device without it is
            // reported as always on speaker.
            final boolean hasEarpiece = ctx
                    .getApplicationContext()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (!hasEarpiece) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] no earpiece");
                return true;
            }

            // Reads the system audio service from the application context.
            final AudioManager audioManager = (AudioManager)ctx
                    .getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] audio manager is null");
                return false;
            }
            final boolean speakerOn = audioManager.isSpeakerphoneOn();
            AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] isSpeakerphoneOn=" + speakerOn);
            return speakerOn;
        } catch (Exception e) {
            return false;
        }
    }

    @Override public int muteAudioCapture(boolean mute) {
        AlivcLog.i(TAG, "muteAudioCapture [API] start, mute=" + mute);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "muteAudioCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeMuteAudioCapture(nativeEngineHandle, mute);
        AlivcLog.i(TAG, "muteAudioCapture [API] end, " + r);
        return r;
    }

    /** Forwards a screen capture state change to the current client listener. */
    public void onScreenCaptureState(@NonNull AoqScreenCaptureStateCode state, int reason) {
        // Reads the field once, so the null check and the callback use the same listener even if
        // createEngineInternal replaces it meanwhile.
        final AoqClientListener aoqClientListener = listener;
        if (aoqClientListener == null) {
            return;
        }
        // A fresh info object is built for each event with the given state and reason.
        final AoqScreenCaptureState info = new AoqScreenCaptureState();
        info.state = state;
        info.reason = reason;
        aoqClientListener.onScreenCaptureStateChanged(info);
    }

    @Override public int pauseAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "pauseAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pauseAudioFile [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativePauseAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "pauseAudioFile [API] end, " + r);
        return r;
    }

    /**
     * The fade length is passed as given; no range is checked here.
     */
    @Override public int pauseAudioPlayer(int fadeoutMs) {
        AlivcLog.i(TAG, "pauseAudioPlayer [API] start, fadeMs=" + fadeoutMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pauseAudioPlayer [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativePauseAudioPlayer(nativeEngineHandle, fadeoutMs);
        AlivcLog.i(TAG, "pauseAudioPlayer [API] end, " + r);
        return r;
    }

    @Override public int pushAudioExternalStreamData(@NonNull String streamId,
                                                           @NonNull AoqAudioFrameData frameData) {
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] start, streamId=" + streamId
                + ",numOfSamples=" + frameData.numOfSamples
                + ",dataSize=" + frameData.dataSize);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushAudioExternalStreamData [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The frame fields are passed unchanged. dataSize travels separately from the byte array,
        // so native code receives the byte count the caller declared.
        final int r = nativePushAudioExternalStreamData(nativeEngineHandle, streamId,
                frameData.dataPtr,
                frameData.numOfSamples,
                frameData.bytesPerSample,
                frameData.numOfChannels,
                frameData.samplesPerSec,
                frameData.pushSequence,
                frameData.timeStamp,
                frameData.dataSize);
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] end, " + r);
        return r;
    }

    @Override public int pushExternalVideoCapturedFrame(@NonNull AoqTrackType trackType,
                                                              @NonNull AoqVideoFrame videoFrame) {
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] start, trackType=" + trackType.getValue()
                + ",width=" + videoFrame.width
                + ",height=" + videoFrame.height);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushExternalVideoCapturedFrame [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // One native entry point serves packed, planar and texture frames. Fields the frame's
        // format does not use are passed as whatever the frame holds. The mirror flag is fixed to
        // false here, so only the screen texture path can request mirroring.
        final int r = nativePushExternalVideoFrame(nativeEngineHandle,
                trackType.getValue(),
                videoFrame.format.getValue(),
                videoFrame.width,
                videoFrame.height,
                videoFrame.data,
                videoFrame.dataY,
                videoFrame.dataU,
                videoFrame.dataV,
                videoFrame.strideY,
                videoFrame.strideU,
                videoFrame.strideV,
                videoFrame.textureId,
                videoFrame.transformMatrix,
                videoFrame.eglContext,
                false,
                videoFrame.timeStamp);
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] end, " + r);
        return r;
    }

    @Override public int pushExternalVideoEncodedFrame(@NonNull AoqTrackType trackType,
                                                             @NonNull AoqVideoEncodedFrame encodedFrame) {
        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] start, trackType=" + trackType.getValue()
                + ",width=" + encodedFrame.width
                + ",height=" + encodedFrame.height);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "pushExternalVideoEncodedFrame [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Encoded frames carry only codec, size, payload and timestamp; no plane, stride or
        // texture fields apply.
        final int r = nativePushExternalVideoEncodedFrame(nativeEngineHandle,
                trackType.getValue(),
                encodedFrame.codec.getValue(),
                encodedFrame.width,
                encodedFrame.height,
                encodedFrame.data,
                encodedFrame.timeStamp);

        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] end, " + r);
        return r;
    }

    /** Pushes a raw screen-capture frame to the screen track. */
    public void pushScreenCaptureFrameRaw(int format, int width, int height,
            @NonNull byte[] data, long timeStampNs) {
        // Copied to a local so the zero check and the native call see the same handle. The native
        // result is not returned.
        final long engineHandle = nativeEngineHandle;
        if (engineHandle == 0) {
            return;
        }
        // Raw screen frames use only the packed data buffer. The plane arrays, strides, texture
        // id, matrix and EGL context are null or 0, and the track is always the screen track.
        nativePushExternalVideoFrame(engineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                format,
                width,
                height,
                data,
                null,
                null,
                null,
                0,
                0,
                0,
                0,
                null,
                null,
                false,
                timeStampNs);
    }

    /** Pushes an OES texture screen-capture frame to the screen track. */
    public void pushScreenCaptureFrameTexture(int textureId, int width, int height,
            @NonNull float[] transformMatrix, @NonNull EGLContext eglContext,
            boolean mirror, long timeStampNs) {
        // Copied to a local for the same reason as in the raw variant; the native result is not
        // returned.
        final long engineHandle = nativeEngineHandle;
        if (engineHandle == 0) {
            return;
        }
        // Texture frames set the format to OES texture and leave every byte buffer null, passing
        // the texture id with its transform matrix, EGL context and mirror flag instead.
        nativePushExternalVideoFrame(engineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES.getValue(),
                width,
                height,
                null,
                null,
                null,
                null,
                0,
                0,
                0,
                textureId,
                transformMatrix,
                eglContext,
                mirror,
                timeStampNs);
    }

    /**
     * Takes the same streamId that addAudioExternalStream registered.
     */
    @Override public int removeAudioExternalStream(@NonNull String streamId) {
        AlivcLog.i(TAG, "removeAudioExternalStream [API] start, streamId=" + streamId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "removeAudioExternalStream [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeRemoveAudioExternalStream(nativeEngineHandle, streamId);
        AlivcLog.i(TAG, "removeAudioExternalStream [API] end, " + r);
        return r;
    }

    /** Forwards a screen capture diagnostic entry to the native engine. */
    public void reportScreenCaptureDiagnostic(long captureEpoch, @NonNull String stage,
            @NonNull String severity, int code, @NonNull String message,
            long elapsedMillis) {
        final long engineHandle = nativeEngineHandle;
        // Diagnostics are dropped silently when no engine exists; nothing is returned to the
        // caller.
        if (engineHandle != 0) {
            nativeReportScreenCaptureDiagnostic(engineHandle, captureEpoch, stage, severity,
                    code, message, elapsedMillis);
        }
    }

    @Override public int resumeAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "resumeAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "resumeAudioFile [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeResumeAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "resumeAudioFile [API] end, " + r);
        return r;
    }

    /**
     * The fade-in length is passed as given, like the fade-out of pauseAudioPlayer.
     */
    @Override public int resumeAudioPlayer(int fadeinMs) {
        AlivcLog.i(TAG, "resumeAudioPlayer [API] start, fadeMs=" + fadeinMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "resumeAudioPlayer [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeResumeAudioPlayer(nativeEngineHandle, fadeinMs);
        AlivcLog.i(TAG, "resumeAudioPlayer [API] end, " + r);
        return r;
    }

    @Override public int sendDataMsg(@NonNull AoqDataMsg dataMsg) {
        AlivcLog.d(TAG, "sendDataMsg [API] start, dataSize="
                + (dataMsg.data == null ? 0 : dataMsg.data.length));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "sendDataMsg [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // A null payload is sent as an empty array, so native code always receives a non-null
        // array; the start log reports its size as 0.
        final int r = nativeSendDataMsg(nativeEngineHandle, dataMsg.data == null ? new byte[0] : dataMsg.data);
        AlivcLog.d(TAG, "sendDataMsg [API] end, " + r);
        return r;
    }

    @Override public int setAudioDecoderConfig(@NonNull AoqAudioCodecConfig config) {
        AlivcLog.i(TAG, "setAudioDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioDecoderConfig [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        final int r = nativeSetAudioDecoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);

        AlivcLog.i(TAG, "setAudioDecoderConfig [API] end, " + r);
        return r;
    }

    @Override public int setAudioEncoderConfig(@NonNull AoqAudioCodecConfig config) {
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioEncoderConfig [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        // The encoder call sends the same five fields as the decoder call and differs only in the
        // native entry point.
        final int r = nativeSetAudioEncoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] end, " + r);
        return r;
    }

    @Override public int setAudioExternalStreamVolume(@NonNull String streamId,
                                           @NonNull AoqAudioStreamDirection direction,
                                          int volume) {
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] start, streamId=" + streamId
                + ",type=" + direction.getValue()
                + ",volume=" + volume);

        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioExternalStreamVolume [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeSetAudioExternalStreamVolume(nativeEngineHandle, streamId, direction.getValue(), volume);
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] end, " + r);
        return r;
    }

    @Override public int setAudioFilePositionMillis(@NonNull String fileId,
                                                          long positionMs) {
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] start, fileId=" + fileId
                + ",positionMillis=" + positionMs);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFilePositionMillis [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The position is a long in milliseconds and is passed without clamping to the file
        // duration.
        final int r = nativeSetAudioFilePositionMillis(nativeEngineHandle, fileId, positionMs);
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] end, " + r);
        return r;
    }

    @Override public int setAudioFileVolume(@NonNull String fileId,
                                            @NonNull AoqAudioStreamDirection direction,
                                            int volume) {
        AlivcLog.i(TAG, "setAudioFileVolume [API] start, fileId=" + fileId
                + ",type=" + direction.getValue()
                + ",volume=" + volume);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFileVolume [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeSetAudioFileVolume(nativeEngineHandle, fileId, direction.getValue(), volume);
        AlivcLog.i(TAG, "setAudioFileVolume [API] end, " + r);
        return r;
    }

    @Override public int setAudioFrameObserver(@Nullable AoqClientListener.AoqAudioFrameListener listener) {
        AlivcLog.i(TAG, "setAudioFrameObserver [API] start, observer=" + (listener != null));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setAudioFrameObserver [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The listener is handed to native code as a plain Object, paired with the observer handle
        // made once in setupNative. A null listener is passed through unchanged.
        final int r = nativeSetAudioFrameObserver(nativeEngineHandle, nativeAudioFrameObserverHandle, listener);
        AlivcLog.i(TAG, "setAudioFrameObserver [API] end, " + r);
        return r;
    }

    @Override public int setLocalView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setLocalView [API] start, trackType=" + trackType.getValue());
        // A canvas whose view is neither SurfaceView nor TextureView is rejected before any state
        // changes. A null canvas or a null view passes and means unbind.
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setLocalView [API] end, " + -1
                    + ", AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        // The engine-handle check and the binding both happen inside applyRenderView under sLock.
        final int r = applyRenderView(true, trackType, canvas);
        AlivcLog.i(TAG, "setLocalView [API] end, " +r);
        return r;
    }

    @Override public int setRemoteView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setRemoteView [API] start, trackType=" + trackType.getValue());
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setRemoteView [API] end, " + -1
                    + ", AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        // Screen tracks are refused only for remote views. setLocalView accepts them, so a local
        // view of the screen track can still be bound.
        if (trackType == AoqTrackType.AoqTrackTypeScreen) {
            AlivcLog.e(TAG, "setRemoteView [API] end, screen track does not support subscribe");
            return AoqErrorCode.AoqECUnSupport.getValue();
        }
        final int r = applyRenderView(false, trackType, canvas);
        AlivcLog.i(TAG, "setRemoteView [API] end, " +r);
        return r;
    }

    @Override public int setVideoDecoderConfig(@NonNull AoqVideoCodecConfig config) {
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoDecoderConfig [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeSetVideoDecoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate);
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] end, " + r);
        return r;
    }

    @Override public int setVideoEncoderConfig(@NonNull AoqVideoCodecConfig config) {
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoEncoderConfig [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The encoder call adds minBitrate, keyframe interval, mirror mode, orientation mode and
        // the isExternal flag to the fields the decoder call sends.
        final int r = nativeSetVideoEncoderConfig(nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate,
                config.minBitrate,
                config.keyframeInterval,
                config.mirrorMode.getValue(),
                config.orientationMode.getValue(),
                config.isExternal);
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] end, " + r);
        return r;
    }

    @Override public int setVideoFrameObserver(@Nullable AoqClientListener.AoqVideoFrameListener listener) {
        AlivcLog.i(TAG, "setVideoFrameObserver [API] start, observer=" + (listener != null));
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "setVideoFrameObserver [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeSetVideoFrameObserver(nativeEngineHandle, nativeVideoFrameObserverHandle, listener);
        AlivcLog.i(TAG, "setVideoFrameObserver [API] end, " + r);
        return r;
    }

    @Override public int startAudioCapture(@NonNull AoqAudioCaptureConfig config) {
        AlivcLog.i(TAG, "startAudioCapture [API] start, isExternal=" + config.isExternal
                + ",channel=" + config.channel);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        // Passes isVoipMode as well, although only isExternal and channel appear in the log.
        final int r = nativeStartAudioCapture(nativeEngineHandle, config.isExternal, config.isVoipMode, config.channel);
        AlivcLog.i(TAG, "startAudioCapture [API] end, " + r);
        return r;
    }

    @Override public int startAudioFile(@NonNull String fileId, @NonNull AoqAudioFileMixConfig config) {
        AlivcLog.i(TAG, "startAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioFile [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // fileId is the caller's key for the later pause, resume, seek, volume and stop calls.
        // fileName is sent as the path along with cycles, start position and both volumes.
        final int r = nativeStartAudioFile(nativeEngineHandle,
                fileId,
                config.fileName,
                config.cycles,
                config.startPosMs,
                config.publishVolume,
                config.playoutVolume);
        AlivcLog.i(TAG, "startAudioFile [API] end, " + r);
        return r;
    }

    @Override public int startAudioPlayer(@NonNull AoqAudioPlaybackConfig config) {
        AlivcLog.i(TAG, "startAudioPlayer [API] start, isExternal=" + config.isExternal
                + ",channel=" + config.channel);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startAudioPlayer [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        // The argument order differs from startAudioCapture: the default-speaker flag comes first
        // and VoIP mode last, matching nativeStartAudioPlayer.
        final int r = nativeStartAudioPlayer(nativeEngineHandle,
                config.isDefaultSpeaker,
                config.isExternal,
                config.channel,
                config.isVoipMode);
        AlivcLog.i(TAG, "startAudioPlayer [API] end, " + r);
        return r;
    }

    @Override public int startScreenCapture(@NonNull AoqScreenCaptureConfig config) {
        AlivcLog.i(TAG, "startScreenCapture [API] start, isExternal=" + config.isExternal);
        // Needs both an engine and the context stored by setupNative. The manager's result is
        // returned unchanged, and nothing is logged at the end.
        if (nativeEngineHandle == 0 || appContext == null) {
            AlivcLog.e(TAG, "startScreenCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final AoqScreenShareManager manager = screenShareManager;
        if (manager == null) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return manager.start(config);
    }

    /** Enables screen capture frames as input of the screen track. */
    public int startScreenCaptureInput() {
        // Separate from startScreenCapture: it only switches whether the engine takes screen
        // frames as input of the screen track, and returns the native result.
        final long engineHandle = nativeEngineHandle;
        if (engineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(engineHandle, true);
    }

    @Override public int startVideoCapture(@NonNull AoqVideoCaptureConfig config) {
        AlivcLog.i(TAG, "startVideoCapture [API] start, width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",isExternal=" + config.isExternal);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "startVideoCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeStartVideoCapture(nativeEngineHandle, config.width, config.height, config.fps, config.isExternal, config.cameraDirection.getValue());
        // Only an internal camera that started successfully gets orientation tracking. A repeated
        // start is absorbed by registerOrientationListener's own null check.
        if(r == 0 && !config.isExternal)
        {
            registerOrientationListener();
        }
        AlivcLog.i(TAG, "startVideoCapture [API] end, " + r);
        return r;
    }

    @Override public int stopAudioCapture() {
        AlivcLog.i(TAG, "stopAudioCapture [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeStopAudioCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioCapture [API] end, " + r);
        return r;
    }

    @Override public int stopAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "stopAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioFile [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeStopAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "stopAudioFile [API] end, " + r);
        return r;
    }

    @Override public int stopAudioPlayer() {
        AlivcLog.i(TAG, "stopAudioPlayer [API] start");
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopAudioPlayer [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeStopAudioPlayer(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioPlayer [API] end, " + r);
        return r;
    }

    /**
     * Returns 0 whenever an engine exists, whether or not a manager was there to stop.
     */
    @Override public int stopScreenCapture() {
        if (nativeEngineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final AoqScreenShareManager manager = screenShareManager;
        if (manager != null) {
            manager.stop();
        }
        return 0;
    }

    /** Disables screen capture frames as input of the screen track. */
    public int stopScreenCaptureInput() {
        final long engineHandle = nativeEngineHandle;
        if (engineHandle == 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(engineHandle, false);
    }

    @Override public int stopVideoCapture() {
        AlivcLog.i(TAG, "stopVideoCapture [API] start");
        // Orientation tracking is removed before the handle check, so it is torn down even when no
        // engine exists.
        unregisterOrientationListener();
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "stopVideoCapture [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeStopVideoCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopVideoCapture [API] end, " + r);
        return r;
    }

    @Override public int switchCamera(@NonNull AoqCameraDirection cameraDirection) {
        AlivcLog.i(TAG, "switchCamera [API] start, direction=" + cameraDirection.getValue());
        if (nativeEngineHandle == 0) {
            AlivcLog.e(TAG, "switchCamera [API] end, " + -1);
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        final int r = nativeSwitchCamera(nativeEngineHandle, cameraDirection.getValue());
        AlivcLog.i(TAG, "switchCamera [API] end, " + r);
        return r;
    }

    private int applyRenderView(boolean isLocal, @NonNull AoqTrackType trackType,
                                @Nullable AoqVideoCanvas canvas) {
        // Picks the local or remote map. Both are keyed by the track type's int code.
        final Map<Integer, AoqRenderViewAdapter> adapters = isLocal
                ? this.localRenderViewAdapters
                : this.remoteRenderViewAdapters;
        final int trackTypeInt = trackType.getValue();

        // A null canvas or null view means the track is to be unbound. The render mode defaults to
        // auto in that case.
        final View view = canvas != null ? canvas.view : null;
        final int renderModeInt = getRenderModeValue(canvas);

        // Holds sLock so binding cannot interleave with destroyInternal, which zeroes the handle
        // and detaches every adapter under the same lock.
        synchronized (sLock) {
            if (nativeEngineHandle == 0) {
                return AoqErrorCode.AoqECStateInvalid.getValue();
            }
            // The track's previous adapter is removed and detached first, whatever follows.
            // Replacing or clearing a view therefore never leaves the old view attached to this
            // track.
            AoqRenderViewAdapter old = adapters.remove(trackTypeInt);
            if (old != null) {
                old.detach();
            }
            if (view == null) {
                // Unbinding passes a null adapter for this track and returns the native result;
                // the map holds no entry for the track afterwards.
                return isLocal ? nativeSetLocalView(nativeEngineHandle, null, renderModeInt, trackTypeInt)
                        : nativeSetRemoteView(nativeEngineHandle, null, renderModeInt, trackTypeInt);
            } else {
                // Any other track, local or remote, already drawing into this view is unbound
                // first, so a view renders at most one track. Example: with the local camera on
                // view V, setRemoteView for a track on V stops the local view before the remote
                // binding is made.
                unbindTracksOnView(view);
                AoqRenderViewAdapter adapter = AoqRenderViewAdapter.attach(view);
                int r = isLocal
                        ? nativeSetLocalView(nativeEngineHandle, adapter, renderModeInt, trackTypeInt)
                        : nativeSetRemoteView(nativeEngineHandle, adapter, renderModeInt, trackTypeInt);
                // On native failure the new adapter is detached and not stored, so the map holds
                // only adapters native code accepted. The track is left with no view.
                if (r != 0) {
                    adapter.detach();
                    return r;
                }
                adapters.put(trackTypeInt, adapter);
                return r;
            }
        }
    }

    /**
     * Tears down in order: orientation tracking, screen sharing, device monitor, render adapters,
     * then the native handles. It runs with sLock held from destroyInternal.
     */
    private void releaseNative() {
        unregisterOrientationListener();
        // release screen share manager
        if (screenShareManager != null) {
            // Closed while the engine still exists, since setupNative registered this manager with
            // the engine as its screen capture event sink.
            screenShareManager.close();
            screenShareManager = null;
        }

        // release monitor manager
        if (deviceMonitor != null) {
            // Hardware info is destroyed before the monitor stops, reversing setupNative, which
            // creates it right after obtaining the monitor.
            deviceMonitor.nativeDestroyHardWareInfo();
            deviceMonitor.stop();
            deviceMonitor = null;
        }

        // release render views
        releaseRenderViewAdapters(localRenderViewAdapters);
        // Adapters are detached before the engine is destroyed. Unlike applyRenderView, native
        // code is not told to unbind each track here.
        releaseRenderViewAdapters(remoteRenderViewAdapters);

        // release engine
        if (nativeEngineHandle != 0) {
            // The engine goes first, then the listener it was created with, then the two frame
            // observers. Each handle is zeroed after use so a later release skips it.
            nativeDestroyEngine(nativeEngineHandle);
            nativeEngineHandle = 0;
        }
        if (nativeListenerHandle != 0) {
            nativeDestroyListener(nativeListenerHandle);
            nativeListenerHandle = 0;
        }
        if (nativeAudioFrameObserverHandle != 0) {
            nativeDestroyAudioFrameObserver(nativeAudioFrameObserverHandle);
            nativeAudioFrameObserverHandle = 0;
        }
        if (nativeVideoFrameObserverHandle != 0) {
            nativeDestroyVideoFrameObserver(nativeVideoFrameObserverHandle);
            nativeVideoFrameObserverHandle = 0;
        }
    }

    /**
     * Detaches every adapter and then empties the map. Clearing after the loop avoids changing the
     * map while iterating its values.
     */
    private static void releaseRenderViewAdapters(
            @NonNull Map<Integer, AoqRenderViewAdapter> adapters) {
        for (AoqRenderViewAdapter adapter : adapters.values()) {
            adapter.detach();
        }
        adapters.clear();
    }

    /**
     * Called on every createEngineInternal. Each resource is made only while its field or handle
     * is still empty, so repeated calls refresh the context and listener without duplicating
     * native objects.
     */
    private void setupNative(@NonNull Context appContext,
                             @NonNull AoqCreateConfig config,
                             @NonNull AoqClientListener listener) {
        this.appContext = appContext;
        if (this.screenShareManager == null) {
            // The manager is built with the first context and kept across later calls, even when a
            // later call passes a different context.
            this.screenShareManager = new AoqScreenShareManager(appContext, this);
        }
        this.listener = listener;

        // initialize ContextUtils
        ContextUtils.initialize(appContext);

        // create listener & hardware info
        if (nativeListenerHandle == 0) {
            // The listener handle must exist before the engine, which receives it. The device
            // monitor and its hardware info are set up only on this first pass.
            nativeListenerHandle = nativeCreateListener(listener);
            deviceMonitor = AoqDeviceMonitor.getInstance();
            deviceMonitor.nativeCreateHardWareInfo();
        } else {
            // On later calls the existing native listener is pointed at the new Java listener
            // instead of being recreated.
            nativeUpdateListener(nativeListenerHandle, listener);
        }

        if (nativeAudioFrameObserverHandle == 0) {
            nativeAudioFrameObserverHandle = nativeCreateAudioFrameObserver();
        }
        if (nativeVideoFrameObserverHandle == 0) {
            nativeVideoFrameObserverHandle = nativeCreateVideoFrameObserver();
        }

        // create engine
        if (nativeEngineHandle == 0) {
            // Null workDir and extras become empty strings, so native code always gets non-null
            // strings.
            String workDir = config.workDir == null ? "" : config.workDir;
            String extras = config.extras == null ? "" : config.extras;
            nativeEngineHandle = nativeCreateEngine(appContext,
                    workDir,
                    config.enableDumpAudio,
                    config.isBTScoMode,
                    config.maxEncodedVideoFrameBytes,
                    config.enableDropOversizedVideoFrame,
                    extras,
                    nativeListenerHandle);
            // The screen share manager becomes the engine's event sink only when engine creation
            // succeeded. A zero handle leaves the instance without an engine, and a later call
            // tries creation again.
            if (nativeEngineHandle != 0) {
                nativeSetScreenCaptureEventSink(nativeEngineHandle, screenShareManager);
            }
        }

        // start monitor
        startDeviceMonitor(appContext);
    }

    /**
     * Does nothing when no monitor was obtained. Each callback rechecks the engine handle, so
     * events arriving while it is zero are dropped.
     */
    private void startDeviceMonitor(@NonNull Context appContext) {
        if (deviceMonitor != null) {
            deviceMonitor.start(appContext, new AoqDeviceMonitor.Delegate() {
                @Override public void onAppStateChanged(@NonNull AoqDeviceMonitorTypes.AppStateInfo info) {
                    if (nativeEngineHandle != 0) {
                        // The run state is forwarded as its int code.
                        nativeSetAppState(nativeEngineHandle, info.runState.getValue());
                    }
                }

                @Override public void onNetStatusChanged(@NonNull AoqDeviceMonitorTypes.NetStatusInfo info) {
                    if (nativeEngineHandle != 0) {
                        // One network event becomes two native calls, reachability first and then
                        // network type.
                        nativeSetNetworkStatus(nativeEngineHandle, info.reachability.getValue());
                        nativeSetNetworkType(nativeEngineHandle, info.netType.getValue());
                    }
                }
            });
        }
    }

    /**
     * A null list yields an empty array. A track with no mode is sent as segment mode; for
     * example, tracks with modes [null, M] give [segment code, M code].
     */
    private int[] tracksToTrackModes(@Nullable List<AoqTrackParam> trackParams) {
        if (trackParams == null) {
            return new int[0];
        }
        final int[] trackModes = new int[trackParams.size()];
        for (int i = 0; i < trackParams.size(); ++i) {
            AoqTrackMode trackMode = trackParams.get(i).trackMode;
            trackMode = (trackMode == null ? AoqTrackMode.AoqTrackModeSegment : trackMode);
            trackModes[i] = trackMode.getValue();
        }
        return trackModes;
    }

    /**
     * Falls back to the auto render mode when the canvas or its mode is null.
     */
    private static int getRenderModeValue(@Nullable AoqVideoCanvas canvas) {
        if(canvas != null && canvas.renderMode != null){
            return canvas.renderMode.getValue();
        }
        return AoqRenderMode.AoqRenderModeAuto.getValue();
    }

    /**
     * Builds the type array that sits parallel to tracksToTrackModes for the same list. A null
     * list gives an empty array.
     */
    private int[] tracksToTypes(@Nullable List<AoqTrackParam> trackParams) {
        if (trackParams == null) {
            return new int[0];
        }
        final int[] trackTypes = new int[trackParams.size()];
        for (int i = 0; i < trackParams.size(); ++i) {
            trackTypes[i] = trackParams.get(i).trackType.getValue();
        }
        return trackTypes;
    }

    /**
     * Checks both maps, since a view taken for a local track may already be in use by a remote
     * one, and the reverse.
     */
    private void unbindTracksOnView(@NonNull View preemptedView) {
        unbindTracksOnView(this.localRenderViewAdapters, preemptedView, true);
        unbindTracksOnView(this.remoteRenderViewAdapters, preemptedView, false);
    }

    /**
     * Returns true for a missing canvas or view, since those mean unbinding. Otherwise only
     * SurfaceView and TextureView are accepted.
     */
    private static boolean isSupportedRenderView(@Nullable AoqVideoCanvas canvas) {
        if (canvas == null || canvas.view == null) {
            return true;
        }
        return canvas.view instanceof SurfaceView || canvas.view instanceof TextureView;
    }

    /**
     * Starts rotation tracking from two sources, the orientation sensor and configuration-change
     * broadcasts, then pushes the current rotation once.
     */
    private void registerOrientationListener() {
        // Already registered, or no context stored yet: nothing is done.
        if (mOrientationEventListener != null || appContext == null) {
            return;
        }
        mOrientationEventListener = new OrientationEventListener(appContext,
                SensorManager.SENSOR_DELAY_UI) {
            @Override public void onOrientationChanged(int angle) {
                // Unknown angles are ignored, and so is every callback while no engine exists.
                if (angle == OrientationEventListener.ORIENTATION_UNKNOWN || nativeEngineHandle == 0) {
                    return;
                }
                // only react near 0, 90, 180 and 270 degrees
                if (!(((angle > 340 || angle < 20) || (angle > 70 && angle < 110) ||
                        (angle > 160 && angle < 200) || (angle > 250 && angle < 290)))) {
                    return;
                }
                updateDeviceOrientation(false);
            }
        };
        // On a device that cannot detect orientation the listener is dropped, leaving the
        // broadcast receiver as the only trigger. Because the field is null again, a later call
        // tries the sensor once more.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
            AlivcLog.i(TAG, "registerOrientationListener: enabled");
        } else {
            AlivcLog.w(TAG, "registerOrientationListener: cannot detect orientation");
            mOrientationEventListener = null;
        }

        // Created only once. unregisterOrientationListener clears the field, so the next
        // registration creates a new receiver.
        if (mOrientationBroadcastReceiver == null) {
            mOrientationBroadcastReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())
                            && nativeEngineHandle != 0) {
                        AlivcLog.d(TAG, "CONFIGURATION_CHANGED received");
                        updateDeviceOrientation(false);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            // Registered on appContext, the same context unregisterOrientationListener unregisters
            // from.
            appContext.registerReceiver(mOrientationBroadcastReceiver, filter);
        }

        // Forced so the current rotation reaches the engine even when it equals the stored value.
        updateDeviceOrientation(true);
    }

    /**
     * Clears every entry in the given map whose adapter draws into preemptedView. For each one it
     * tells native code to drop the track's view, detaches the adapter and removes the entry
     * through the iterator, which allows removal during the loop.
     */
    private void unbindTracksOnView(@NonNull Map<Integer, AoqRenderViewAdapter> adapters,
                                    @NonNull View preemptedView, boolean isLocal) {
        final int renderMode = AoqRenderMode.AoqRenderModeAuto.getValue();
        Iterator<Map.Entry<Integer, AoqRenderViewAdapter>> it = adapters.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Integer, AoqRenderViewAdapter> entry = it.next();
            final AoqRenderViewAdapter adapter = entry.getValue();
            // Compared by reference, so only the very same view object counts as preempted.
            if (adapter.getSourceView() != preemptedView) {
                continue;
            }
            final int trackType = entry.getKey();
            AlivcLog.w(TAG, "view preempted from " + (isLocal ? "local" : "remote")
                    + " track " + trackType + ", it stops rendering");
            if (isLocal) {
                // The render mode sent along with a null adapter is always auto here.
                nativeSetLocalView(nativeEngineHandle, null, renderMode, trackType);
            } else {
                nativeSetRemoteView(nativeEngineHandle, null, renderMode, trackType);
            }
            adapter.detach();
            it.remove();
        }
    }

    /**
     * Each part is released only if present. Calling it with nothing registered changes nothing
     * except resetting mLastDisplayRotation.
     */
    private void unregisterOrientationListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
            AlivcLog.i(TAG, "unregisterOrientationListener: disabled");
        }
        if (mOrientationBroadcastReceiver != null && appContext != null) {
            // unregisterReceiver throws if the receiver is not registered. The exception is logged
            // and the field is still cleared.
            try {
                appContext.unregisterReceiver(mOrientationBroadcastReceiver);
            } catch (Exception e) {
                AlivcLog.w(TAG, "unregisterReceiver exception: " + e.getMessage());
            }
            mOrientationBroadcastReceiver = null;
        }
        // Reset to -1 so the first update after the next registration is sent.
        mLastDisplayRotation = -1;
    }

    /**
     * Reads the display rotation and, unless force is set, stops when it matches the last value
     * sent. Otherwise it stores the rotation and sends it in degrees to both the device monitor
     * and the engine.
     */
    private void updateDeviceOrientation(boolean force) {
        if (appContext == null || nativeEngineHandle == 0) {
            return;
        }
        try {
            WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm != null ? wm.getDefaultDisplay() : null;
            if (display == null) {
                AlivcLog.e(TAG, "updateDeviceOrientation: display is null");
                return;
            }
            // Display.getRotation returns a Surface rotation constant from 0 to 3.
            int rotation = display.getRotation();
            if (!force && rotation == mLastDisplayRotation) {
                return;
            }
            mLastDisplayRotation = rotation;
            // Converts the rotation step to degrees: rotation 1 becomes 90 and rotation 3 becomes
            // 270.
            int orientation = rotation * 90;
            AlivcLog.i(TAG, "updateDeviceOrientation: rotation=" + rotation + ", degree=" + orientation);
            AoqDeviceMonitor.setOrientation(orientation);
            nativeSetDeviceOrientationMode(nativeEngineHandle, orientation);
        } catch (Exception e) {
            AlivcLog.e(TAG, "updateDeviceOrientation exception: " + e.getMessage());
        }
    }

    // region Native methods for AoqClientEngineImpl

    private static native String nativeGetVersion();

    /**
     * Returns the engine handle, and setupNative treats zero as failure. The listener handle given
     * here is why the listener is created before the engine and destroyed after it.
     */
    private static native long nativeCreateEngine(@NonNull Context context,
                                                  @NonNull String workDir,
                                                  boolean enableDumpAudio,
                                                  boolean isBTScoMode,
                                                  int maxEncodedVideoFrameBytes,
                                                  boolean enableDropOversizedVideoFrame,
                                                  @NonNull String extras,
                                                  long nativeListenerHandle);
    private static native void nativeDestroyEngine(long handle);

    /**
     * Wraps the Java listener in a native object and returns its handle. nativeUpdateListener
     * swaps the Java listener behind an existing handle.
     */
    private static native long nativeCreateListener(@NonNull AoqClientListener listener);
    private static native void nativeUpdateListener(long handle, @NonNull AoqClientListener listener);
    private static native void nativeDestroyListener(long handle);

    /**
     * Observers are created without a listener; setAudioFrameObserver attaches one later.
     */
    private static native long nativeCreateAudioFrameObserver();
    private static native void nativeDestroyAudioFrameObserver(long handle);
    private static native int nativeSetAudioFrameObserver(long engineHandle,
                                                          long observerHandle,
                                                          Object listener);

    private static native long nativeCreateVideoFrameObserver();
    private static native void nativeDestroyVideoFrameObserver(long handle);
    private static native int nativeSetVideoFrameObserver(long engineHandle,
                                                          long observerHandle,
                                                          Object listener);

    private static native int nativeAddAudioExternalStream(long engineHandle,
                                                           @NonNull String streamId,
                                                           int trackType,
                                                           int codecType,
                                                           int channels,
                                                           int sampleRate,
                                                           int playoutVolume,
                                                           int publishVolume,
                                                           int maxBufferDuration,
                                                           boolean enable3A);
    private static native void nativeClearAudioExternalStreamBuffer(
            long engineHandle, @NonNull String streamId, int fadeoutMs);
    /**
     * The four relay arrays share one length and index order. The publish type and mode arrays are
     * parallel, and so are the subscribe pair.
     */
    private static native int nativeConnect(long engineHandle,
                                            @NonNull String token,
                                            @NonNull String sid,
                                            @NonNull String certFingerprint,
                                            @NonNull String[] endpoints,
                                            int[] ports,
                                            int[] tcpPorts,
                                            int[] routeIndexes,
                                            @NonNull String workspaceIdHash,
                                            int[] pubTracks,
                                            int[] subTracks,
                                            int[] pubTrackModes,
                                            int[] subTrackModes);
    private static native int nativeDisconnect(long engineHandle);
    private static native int nativeEnableAudioFrameObserver(long engineHandle,
                                                             long observerHandle,
                                                             boolean enable,
                                                             int audioSource,
                                                             int sampleRate,
                                                             int channels,
                                                             int mode);
    private static native int nativeEnableLocalAudioVolumeIndication(long engineHandle,
                                                                     boolean reportSpeech,
                                                                     int interval,
                                                                     int smooth);
    private static native int nativeEnableSendMediaStream(long engineHandle,
                                                          int trackType,
                                                          boolean enable);
    private static native int nativeEnableSpeakerphone(long engineHandle, boolean enable);
    private static native int nativeEnableVideoFrameObserver(long engineHandle,
                                                             boolean enable,
                                                             int videoSource,
                                                             int trackType,
                                                             int format,
                                                             int alignment,
                                                             int mode,
                                                             boolean mirrorApplied);

    private static native int nativeGetAudioExternalStreamVolume(long engineHandle,
                                                                 @NonNull String streamId,
                                                                 int direction);
    private static native long nativeGetAudioFileCurrentPosition(long engineHandle,
                                                                 @NonNull String fileId);
    private static native long nativeGetAudioFileDuration(long engineHandle,
                                                          @NonNull String fileId);
    private static native int nativeGetAudioFileVolume(long engineHandle,
                                                       @NonNull String fileId,
                                                       int direction);
    private static native int nativeInterruptAudioPlayer(long engineHandle,
                                                         int trackType,
                                                         int fadeMs);
    private static native int nativeMuteAudioCapture(long engineHandle, boolean mute);
    private static native int nativePauseAudioFile(long engineHandle, @NonNull String fileId);
    private static native int nativePauseAudioPlayer(long engineHandle, int fadeMs);
    /**
     * The data array may be null at this boundary; dataSize is passed separately from it.
     */
    private static native int nativePushAudioExternalStreamData(long engineHandle,
                                                                @NonNull String streamId,
                                                                @Nullable byte[] data,
                                                                int numOfSamples,
                                                                int bytesPerSample,
                                                                int numOfChannels,
                                                                int samplesPerSec,
                                                                int pushSequence,
                                                                long timestampMs,
                                                                int dataSize);
    private static native int nativeRemoveAudioExternalStream(long engineHandle,
                                                              @NonNull String streamId);
    /**
     * Receives the screen share manager as the object native code reports screen capture events
     * to; setupNative sets it right after engine creation.
     */
    private static native void nativeSetScreenCaptureEventSink(long engineHandle,
                                                               @Nullable AoqScreenShareManager manager);
    /** Enables or disables screen capture frames as input of the screen track. */
    private static native int nativeSetScreenCaptureInput(long engineHandle, boolean enabled);
    private static native void nativeReportScreenCaptureDiagnostic(long engineHandle,
                                                                   long epoch,
                                                                   @NonNull String stage,
                                                                   @NonNull String level,
                                                                   int code,
                                                                   @NonNull String message,
                                                                   long elapsedMilliseconds);
    private static native int nativeResumeAudioFile(long engineHandle, @NonNull String fileId);
    private static native int nativeResumeAudioPlayer(long engineHandle, int fadeIn);
    private static native int nativeSendDataMsg(long engineHandle, @NonNull byte[] data);
    private static native int nativeSetAudioDecoderConfig(long engineHandle,
                                                          int trackType,
                                                          int codecType,
                                                          int sampleRate,
                                                          int channels,
                                                          int bitrate);
    private static native int nativeSetAudioEncoderConfig(long engineHandle,
                                                          int trackType,
                                                          int codecType,
                                                          int sampleRate,
                                                          int channels,
                                                          int bitrate);
    private static native int nativeSetAudioExternalStreamVolume(long engineHandle,
                                                                 @NonNull String streamId,
                                                                 int direction,
                                                                 int volume);
    private static native int nativeSetAudioFilePositionMillis(long engineHandle,
                                                               @NonNull String fileId,
                                                               long position);
    private static native int nativeSetAudioFileVolume(long engineHandle,
                                                       @NonNull String fileId,
                                                       int direction,
                                                       int volume);
    /**
     * A null adapter unbinds the track's view; applyRenderView and unbindTracksOnView both use
     * that form.
     */
    private static native int nativeSetLocalView(long engineHandle,
                                                 @Nullable AoqRenderViewAdapter adapter,
                                                 int renderMode,
                                                 int trackType);
    private static native int nativeSetRemoteView(long engineHandle,
                                                  @Nullable AoqRenderViewAdapter adapter,
                                                  int renderMode,
                                                  int trackType);
    private static native int nativeSetVideoDecoderConfig(long engineHandle,
                                                          int trackType,
                                                          int codecType,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int bitrate);
    private static native int nativeSetVideoEncoderConfig(long engineHandle,
                                                          int trackType,
                                                          int codecType,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int bitrate,
                                                          int minBitrate,
                                                          int keyframeInterval,
                                                          int mirrorMode,
                                                          int orientationMode,
                                                          boolean isExternal);
    /**
     * Shared by external captured frames and both screen-capture paths. Whether data, the YUV
     * planes with strides, or the texture fields are filled depends on format.
     */
    private static native int nativePushExternalVideoFrame(long engineHandle,
                                                           int trackType,
                                                           int format,
                                                           int width,
                                                           int height,
                                                           @Nullable byte[] data,
                                                           @Nullable byte[] dataY,
                                                           @Nullable byte[] dataU,
                                                           @Nullable byte[] dataV,
                                                           int strideY,
                                                           int strideU,
                                                           int strideV,
                                                           int textureId,
                                                           @Nullable float[] transformMatrixData,
                                                           @Nullable EGLContext eglContext,
                                                           boolean mirror,
                                                           long timestamp);

    private static native int nativePushExternalVideoEncodedFrame(long engineHandle,
                                                                  int trackType,
                                                                  int codecId,
                                                                  int width,
                                                                  int height,
                                                                  @Nullable byte[] data,
                                                                  long timestamp);

    private static native int nativeStartAudioCapture(long engineHandle,
                                                      boolean isExternal,
                                                      boolean isVoipMode,
                                                      int channels);
    private static native int nativeStartAudioFile(long engineHandle,
                                                   @NonNull String fileId,
                                                   @NonNull String filePath,
                                                   int cycles,
                                                   long startPositionMs,
                                                   int publishVolume,
                                                   int playoutVolume);
    private static native int nativeStartAudioPlayer(long engineHandle,
                                                     boolean isDefaultSpeaker,
                                                     boolean isExternal,
                                                     int channels,
                                                     boolean isVoipMode);
    /**
     * The camera direction is sent as its int code; isExternal also decides on the Java side
     * whether orientation tracking starts.
     */
    private static native int nativeStartVideoCapture(long engineHandle,
                                                      int width,
                                                      int height,
                                                      int fps,
                                                      boolean isExternal,
                                                      int cameraDirection);

    private static native int nativeStopAudioCapture(long engineHandle);
    private static native int nativeStopAudioFile(long engineHandle, @NonNull String fileId);
    private static native int nativeStopAudioPlayer(long engineHandle);
    private static native int nativeStopVideoCapture(long engineHandle);
    private static native int nativeSwitchCamera(long engineHandle, int cameraDirection);
    /**
     * Called from the device monitor callbacks with the int codes of app run state, reachability
     * and network type.
     */
    private static native int nativeSetAppState(long engineHandle, int runState);
    private static native int nativeSetNetworkStatus(long engineHandle, int reachability);
    private static native int nativeSetNetworkType(long engineHandle, int netType);
    /**
     * Takes degrees, one of 0, 90, 180 or 270 as computed by updateDeviceOrientation.
     */
    private static native int nativeSetDeviceOrientationMode(long engineHandle, int orientationDegrees);
    // endregion Native methods end for AoqClientEngineImpl
}
