/*
 * Stand-in for the native library aoq_client_sdk behind AoqClientEngineImpl, which is not to be
 * had: a plain engine that lets the Java side run under Robolectric. It keeps the engine,
 * listener and observer handles and the settings it is given; reports connection status through
 * the listener; builds WebRtcAudioManager when capture or playback starts, as the native engine
 * does; and lets audio flow: captured audio (micCapture) goes to the captured and published frame
 * observers and drives the volume indication, remote audio (remoteAudio) and pushed external
 * streams go to the playback observers, and remote data messages (remoteDataMsg) reach onDataMsg.
 * Video as the native engine does it: startVideoCapture creates the camera capture through
 * AliVideoCaptureFactory on a SurfaceTextureHelper of its own and starts it, switchCamera and
 * stopVideoCapture reach it, its events become video device states, and the frames it delivers,
 * pushed external frames and screen-capture frames go to the video frame observer and are drawn
 * into the track's local view while that view's surface exists. Render views are bound to their
 * adapters by handle. Errors, warnings and stats are raised from that state. No network is used.
 */
package com.alibaba.aoq.clientsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareManager;
import com.dralelio.component.capture.AliVideoCapture;
import com.dralelio.component.capture.AliVideoCaptureFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.voiceengine.WebRtcAudioManager;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioFrameData;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqErrorCode;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoDeviceStateCode;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrameData;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoPixelFormat;

@Implements(value = AoqClientEngineImpl.class, isInAndroidSdk = false)
public class ShadowAoqClientEngineImpl {
    public static final String VERSION = "aoq-stand-in-1.0";
    /** Stats are reported at this period while connected. */
    public static final long STATS_PERIOD_MS = 2000;

    private static final Map<Long, Engine> engines = new HashMap<>();
    private static final Map<Long, AoqClientListener> listeners = new HashMap<>();
    private static final Set<Long> observerHandles = new HashSet<>();
    private static final Map<Long, RenderView> views = new HashMap<>();
    private static long nextHandle = 1;

    /** One native engine's state. */
    public static final class Engine {
        public final long handle;
        public final long listenerHandle;
        public final String workDir;
        public final int maxEncodedFrameBytes;
        public final boolean dropOversizedFrames;
        public AoqClientEngine.AoqConnectionStatus status = AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected;
        public String token;
        public String[] endpoints = new String[0];
        public int[] routeIndexes = new int[0];
        public int[] pubTracks = new int[0];
        public int[] subTracks = new int[0];
        public int[] subModes = new int[0];
        /** Codec settings by track type: {codecType, sampleRate, channels, bitrate}. */
        public final Map<Integer, int[]> encoders = new HashMap<>();
        public final Map<Integer, int[]> decoders = new HashMap<>();
        public final Map<Integer, Boolean> sending = new HashMap<>();
        public boolean capturing;
        public boolean captureExternal;
        public boolean playing;
        public boolean playerPaused;
        public boolean muted;
        public boolean speakerphone;
        public final List<Integer> interruptFadesMs = new ArrayList<>();
        /** Volume indication: interval and smooth, or 0 when off. */
        public int volumeIntervalMs;
        public int volumeSmooth;
        public boolean reportSpeech;
        public Object audioObserver;
        public final Map<Integer, int[]> observedSources = new HashMap<>();
        public final List<byte[]> sentDataMsgs = new ArrayList<>();
        public final Map<String, Stream> streams = new HashMap<>();
        public final Map<String, AudioFile> files = new HashMap<>();
        public int appState = -1;
        public int reachability = -1;
        public int netType = -1;
        public int orientation = -1;
        public WebRtcAudioManager audioManager;
        /** Video: the camera capture and the GL thread and texture it draws into. */
        public AliVideoCapture camera;
        public SurfaceTextureHelper textureHelper;
        public int cameraDirection;
        public boolean videoExternal;
        public AoqVideoDeviceStateCode videoState = AoqVideoDeviceStateCode.AoqVideoDeviceNone;
        /** Video codec settings by track type: {codecType, width, height, fps, bitrate, external}. */
        public final Map<Integer, int[]> videoEncoders = new HashMap<>();
        public final Map<Integer, int[]> videoDecoders = new HashMap<>();
        public Object videoObserver;
        /** Observed video sources: {trackType, format, alignment, mode}. */
        public final Map<Integer, int[]> observedVideo = new HashMap<>();
        public final Map<Integer, RenderView> localViews = new HashMap<>();
        public final Map<Integer, RenderView> remoteViews = new HashMap<>();
        /** Raw frames that flowed, by track type, and encoded frames taken and dropped. */
        public final Map<Integer, Integer> videoFrames = new HashMap<>();
        public int encodedFrames;
        public int encodedFramesDropped;
        public AoqScreenShareManager screenSink;
        public boolean screenInput;
        /** Screen-capture diagnostics: "stage level code". */
        public final List<String> diagnostics = new ArrayList<>();
        long sentBytes;
        long receivedBytes;
        private final List<Integer> recentVolumes = new ArrayList<>();
        private int volumeElapsedMs;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable statsTick = this::reportStats;

        Engine(long handle, long listenerHandle, String workDir, int maxEncodedFrameBytes, boolean dropOversizedFrames) {
            this.handle = handle;
            this.listenerHandle = listenerHandle;
            this.workDir = workDir;
            this.maxEncodedFrameBytes = maxEncodedFrameBytes;
            this.dropOversizedFrames = dropOversizedFrames;
        }

        AoqClientListener listener() {
            return listeners.get(listenerHandle);
        }

        void setStatus(AoqClientEngine.AoqConnectionStatus next) {
            status = next;
            AoqClientListener listener = listener();
            if (listener != null) {
                listener.onConnectionStatusChange(next);
            }
        }

        boolean connected() {
            return status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected;
        }

        boolean sendingAudio() {
            return connected() && Boolean.TRUE.equals(sending.get(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio.getValue()));
        }

        AoqClientListener.AoqAudioFrameListener observer(AoqClientEngine.AoqAudioSource source) {
            return audioObserver instanceof AoqClientListener.AoqAudioFrameListener && observedSources.containsKey(source.getValue())
                    ? (AoqClientListener.AoqAudioFrameListener) audioObserver : null;
        }

        void error(AoqErrorCode code, String message) {
            AoqClientListener listener = listener();
            if (listener != null) {
                listener.onError(code.getValue(), message);
            }
        }

        void deviceState(AoqClientEngine.AoqAudioDeviceStateCode state, int reason) {
            AoqClientListener listener = listener();
            if (listener != null) {
                AoqClientEngine.AoqAudioDeviceState info = new AoqClientEngine.AoqAudioDeviceState();
                info.state = state;
                info.reason = reason;
                listener.onAudioDeviceStateChanged(info);
            }
        }

        synchronized void videoState(AoqVideoDeviceStateCode state, int reason) {
            AoqClientListener listener = listener();
            if (state == videoState && reason == 0) {
                return;
            }
            videoState = state;
            if (listener != null) {
                AoqClientEngine.AoqVideoDeviceState info = new AoqClientEngine.AoqVideoDeviceState();
                info.state = state;
                info.reason = reason;
                listener.onVideoDeviceStateChanged(info);
            }
        }

        /**
         * A raw frame of a track: the captured-frame observer sees it first (in I420 when it asks
         * for that) and may drop it; otherwise it is drawn into the track's local view while that
         * view has a surface, and sent while the track is published.
         */
        synchronized void videoFrame(int trackType, AoqVideoFrameData frame, int rotation, int bytes) {
            int[] observed = observedVideo.get(AoqClientEngine.AoqVideoSource.AoqVideoSourceCaptured.getValue());
            if (videoObserver instanceof AoqClientListener.AoqVideoFrameListener && observed != null && observed[0] == trackType) {
                AoqVideoFrameData seen = observed[1] == AoqVideoPixelFormat.AoqVideoPixelFormatI420.getValue() ? toI420(frame) : frame;
                if (((AoqClientListener.AoqVideoFrameListener) videoObserver).onCapturedVideoFrame(AoqClientEngine.AoqTrackType.fromValue(trackType), seen)) {
                    return;
                }
            }
            videoFrames.merge(trackType, 1, Integer::sum);
            RenderView view = localViews.get(trackType);
            if (view != null && view.surface != null && view.width > 0 && view.height > 0) {
                view.frames++;
                view.rotation = rotation;
            }
            if (connected() && Boolean.TRUE.equals(sending.get(trackType))) {
                sentBytes += bytes;
            }
        }

        /** Builds the platform audio manager once, as the native audio device module does. */
        void ensureAudioManager() {
            if (audioManager == null) {
                audioManager = new WebRtcAudioManager(handle, 0, false, false, false, 0);
                call(audioManager, "init");
                call(audioManager, "startAudioRouter");
                audioManager.RequestAudioFocus();
            }
        }

        void publish(byte[] pcm, int sampleRate, int channels, int volumePercent) {
            if (!sendingAudio()) {
                return;
            }
            byte[] out = muted ? new byte[pcm.length] : scale(pcm, volumePercent);
            sentBytes += out.length;
            AoqClientListener.AoqAudioFrameListener observer = observer(AoqClientEngine.AoqAudioSource.AoqAudioSourcePublish);
            if (observer != null) {
                observer.onPublishAudioFrame(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, frame(out, sampleRate, channels));
            }
        }

        void play(byte[] pcm, int sampleRate, int channels, int volumePercent) {
            AoqClientListener.AoqAudioFrameListener observer = observer(AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback);
            if (playing && !playerPaused && observer != null) {
                observer.onPlaybackAudioFrame(frame(scale(pcm, volumePercent), sampleRate, channels));
            }
        }

        void indicateVolume(byte[] pcm, int sampleRate, int channels) {
            if (volumeIntervalMs <= 0) {
                return;
            }
            recentVolumes.add(muted ? 0 : (int) Math.min(255, rms(pcm) * 255 / 32767));
            while (recentVolumes.size() > Math.max(1, volumeSmooth)) {
                recentVolumes.remove(0);
            }
            volumeElapsedMs += pcm.length / 2 / channels * 1000 / sampleRate;
            if (volumeElapsedMs < volumeIntervalMs) {
                return;
            }
            volumeElapsedMs = 0;
            int sum = 0;
            for (int v : recentVolumes) {
                sum += v;
            }
            AoqClientEngine.AoqAudioVolume volume = new AoqClientEngine.AoqAudioVolume();
            volume.volume = sum / recentVolumes.size();
            volume.isSpeech = reportSpeech && volume.volume >= SPEECH_VOLUME;
            AoqClientListener listener = listener();
            if (listener != null) {
                listener.onLocalAudioVolumeIndication(volume);
            }
        }

        void reportStats() {
            AoqClientListener listener = listener();
            if (!connected() || listener == null) {
                return;
            }
            AoqClientEngine.AoqStats stats = new AoqClientEngine.AoqStats();
            stats.networkStats = new AoqClientEngine.AoqNetworkStats();
            stats.networkStats.sendBytes = sentBytes;
            stats.networkStats.recvBytes = receivedBytes;
            stats.networkStats.sendBitrate = (int) (sentBytes * 8 * 1000 / STATS_PERIOD_MS);
            stats.networkStats.recvBitrate = (int) (receivedBytes * 8 * 1000 / STATS_PERIOD_MS);
            sentBytes = 0;
            receivedBytes = 0;
            listener.onStats(stats);
            main.postDelayed(statsTick, STATS_PERIOD_MS);
        }
    }

    /** An external audio stream: its settings, volumes and buffered bytes. */
    public static final class Stream {
        public final int trackType;
        public final int channels;
        public final int sampleRate;
        public final int maxBufferMs;
        public int playoutVolume;
        public int publishVolume;
        public int bufferedBytes;
        public int cleared;
        long drainedAt = SystemClock.uptimeMillis();

        Stream(int trackType, int channels, int sampleRate, int playoutVolume, int publishVolume, int maxBufferMs) {
            this.trackType = trackType;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.playoutVolume = playoutVolume;
            this.publishVolume = publishVolume;
            this.maxBufferMs = maxBufferMs;
        }

        int bytesPerMs() {
            return Math.max(1, sampleRate * channels * 2 / 1000);
        }

        /** What the device has played since the last push leaves the buffer. */
        void drain() {
            long now = SystemClock.uptimeMillis();
            bufferedBytes = (int) Math.max(0, bufferedBytes - (now - drainedAt) * bytesPerMs());
            drainedAt = now;
        }
    }

    /** A mixed audio file: its length from the WAV header and its play clock. */
    public static final class AudioFile {
        public final String path;
        public final long durationMs;
        public final int cycles;
        public int publishVolume;
        public int playoutVolume;
        long positionMs;
        long resumedAt = -1;

        AudioFile(String path, long durationMs, int cycles, long startMs, int publishVolume, int playoutVolume) {
            this.path = path;
            this.durationMs = durationMs;
            this.cycles = cycles;
            this.positionMs = startMs;
            this.publishVolume = publishVolume;
            this.playoutVolume = playoutVolume;
        }

        long played() {
            return positionMs + (resumedAt < 0 ? 0 : SystemClock.uptimeMillis() - resumedAt);
        }

        boolean ended() {
            return cycles > 0 && played() >= durationMs * cycles;
        }

        long position() {
            return ended() ? durationMs : played() % durationMs;
        }
    }

    /** A view the engine draws a track into: its surface as the adapter reports it, and the frames drawn. */
    public static final class RenderView {
        public final int renderMode;
        public Surface surface;
        public int width;
        public int height;
        public int frames;
        public int rotation;

        RenderView(int renderMode) {
            this.renderMode = renderMode;
        }
    }

    /** The view bound to an adapter handle, or null. */
    static RenderView view(long handle) {
        return views.get(handle);
    }

    static final int SPEECH_VOLUME = 10;

    /** Set, the library counts as not loaded: the first native call throws, as on a device without it. */
    public static boolean libraryMissing;

    /** The engine the Java side created last, or null. */
    public static Engine engine() {
        Engine last = null;
        for (Engine engine : engines.values()) {
            last = engine;
        }
        return last;
    }

    /** Microphone audio reaching the capture device (16-bit PCM). */
    public static void micCapture(byte[] pcm, int sampleRate, int channels) {
        Engine engine = engine();
        if (engine == null || !engine.capturing || engine.captureExternal) {
            return;
        }
        AoqClientListener.AoqAudioFrameListener captured = engine.observer(AoqClientEngine.AoqAudioSource.AoqAudioSourceCaptured);
        if (captured != null) {
            captured.onCapturedAudioFrame(frame(pcm, sampleRate, channels));
        }
        AoqClientListener.AoqAudioFrameListener processed = engine.observer(AoqClientEngine.AoqAudioSource.AoqAudioSourceProcessCaptured);
        if (processed != null) {
            processed.onProcessCapturedAudioFrame(frame(pcm, sampleRate, channels));
        }
        engine.indicateVolume(pcm, sampleRate, channels);
        engine.publish(pcm, sampleRate, channels, 100);
        // Full-scale capture while the loudspeaker plays is acoustic feedback.
        AoqClientListener listener = engine.listener();
        if (engine.playing && engine.speakerphone && peak(pcm) >= 32000 && listener != null) {
            listener.onWarning(AoqClientEngine.AoqWarningCode.AoqWCAudioHowling.getValue(), "howling detected");
        }
    }

    /** Audio the remote side sends on the subscribed audio track (16-bit PCM). */
    public static void remoteAudio(byte[] pcm, int sampleRate, int channels) {
        Engine engine = engine();
        if (engine == null || !engine.connected()) {
            return;
        }
        engine.receivedBytes += pcm.length;
        engine.play(pcm, sampleRate, channels, 100);
    }

    /** A data message the remote side sends. */
    public static void remoteDataMsg(byte[] data) {
        Engine engine = engine();
        AoqClientListener listener = engine == null ? null : engine.listener();
        if (listener == null || !engine.connected()) {
            return;
        }
        engine.receivedBytes += data.length;
        AoqClientEngine.AoqDataMsg msg = new AoqClientEngine.AoqDataMsg();
        msg.data = data;
        listener.onDataMsg(msg);
    }

    /** The listener of the engine with this handle, or null. */
    public static AoqClientListener listener(long handle) {
        Engine engine = engines.get(handle);
        return engine == null ? null : engine.listener();
    }

    static AoqClientEngine.AoqAudioFrameData frame(byte[] pcm, int sampleRate, int channels) {
        AoqClientEngine.AoqAudioFrameData frame = new AoqClientEngine.AoqAudioFrameData();
        frame.dataPtr = pcm;
        frame.dataSize = pcm.length;
        frame.bytesPerSample = 2;
        frame.numOfChannels = channels;
        frame.samplesPerSec = sampleRate;
        frame.numOfSamples = pcm.length / 2 / channels;
        frame.timeStamp = SystemClock.uptimeMillis();
        return frame;
    }

    static byte[] scale(byte[] pcm, int volumePercent) {
        if (volumePercent == 100) {
            return pcm;
        }
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 2) {
            int sample = in.getShort() * volumePercent / 100;
            out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
        }
        return out.array();
    }

    static double rms(byte[] pcm) {
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int n = 0;
        while (in.remaining() >= 2) {
            double sample = in.getShort();
            sum += sample * sample;
            n++;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    static int peak(byte[] pcm) {
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (in.remaining() >= 2) {
            peak = Math.max(peak, Math.abs((int) in.getShort()));
        }
        return peak;
    }

    static AoqVideoFrameData videoFrameData(AoqVideoPixelFormat format, int width, int height, byte[] data, long timestamp) {
        AoqVideoFrameData frame = new AoqVideoFrameData();
        frame.format = format;
        frame.width = width;
        frame.height = height;
        frame.data = data == null ? null : ByteBuffer.wrap(data);
        frame.strideY = width;
        frame.timeStamp = timestamp;
        return frame;
    }

    /** NV21 and NV12 frames as I420 planes; other frames as they are. */
    static AoqVideoFrameData toI420(AoqVideoFrameData frame) {
        boolean nv21 = frame.format == AoqVideoPixelFormat.AoqVideoPixelFormatNV21;
        if (frame.data == null || !nv21 && frame.format != AoqVideoPixelFormat.AoqVideoPixelFormatNV12) {
            return frame;
        }
        int ySize = frame.width * frame.height;
        byte[] u = new byte[ySize / 4];
        byte[] v = new byte[ySize / 4];
        for (int i = 0; i < u.length; i++) {
            byte first = frame.data.get(ySize + 2 * i);
            byte second = frame.data.get(ySize + 2 * i + 1);
            u[i] = nv21 ? second : first;
            v[i] = nv21 ? first : second;
        }
        byte[] y = new byte[ySize];
        frame.data.duplicate().get(y);
        AoqVideoFrameData out = videoFrameData(AoqVideoPixelFormat.AoqVideoPixelFormatI420, frame.width, frame.height, null, frame.timeStamp);
        out.dataY = ByteBuffer.wrap(y);
        out.dataU = ByteBuffer.wrap(u);
        out.dataV = ByteBuffer.wrap(v);
        out.strideU = frame.width / 2;
        out.strideV = frame.width / 2;
        return out;
    }

    /** Calls a method of the platform audio manager, as native code does through JNI. */
    static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Length of a PCM WAV file in milliseconds, or -1 when it is not one. */
    static long wavDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
                return -1;
            }
            int byteRate = b.getInt(28);
            return byteRate <= 0 ? -1 : (in.length() - 44) * 1000 / byteRate;
        } catch (Exception e) {
            return -1;
        }
    }

    // region natives

    @Implementation
    protected static String nativeGetVersion() {
        // Always the fixed VERSION string, where the native call reports the version of the
        // library actually loaded.
        return VERSION;
    }

    @Implementation
    protected static long nativeCreateEngine(Context context, String workDir, boolean enableDumpAudio, boolean isBTScoMode,
            int maxEncodedVideoFrameBytes, boolean enableDropOversizedVideoFrame, String extras, long nativeListenerHandle) {
        if (context == null || !listeners.containsKey(nativeListenerHandle)) {
            return 0;
        }
        long handle = nextHandle++;
        engines.put(handle, new Engine(handle, nativeListenerHandle, workDir, maxEncodedVideoFrameBytes, enableDropOversizedVideoFrame));
        return handle;
    }

    @Implementation
    protected static void nativeDestroyEngine(long handle) {
        Engine engine = engines.remove(handle);
        if (engine == null) {
            return;
        }
        engine.main.removeCallbacks(engine.statsTick);
        releaseCamera(engine);
        if (engine.audioManager != null) {
            call(engine.audioManager, "stopAudioRouter");
            engine.audioManager.AbandonAudioFocus();
            call(engine.audioManager, "dispose");
        }
    }

    @Implementation
    protected static long nativeCreateListener(AoqClientListener listener) {
        if (libraryMissing) {
            throw new UnsatisfiedLinkError("aoq_client_sdk is not loaded");
        }
        long handle = nextHandle++;
        listeners.put(handle, listener);
        return handle;
    }

    @Implementation
    protected static void nativeUpdateListener(long handle, AoqClientListener listener) {
        if (listeners.containsKey(handle)) {
            listeners.put(handle, listener);
        }
    }

    @Implementation
    protected static void nativeDestroyListener(long handle) {
        listeners.remove(handle);
    }

    @Implementation
    protected static long nativeCreateAudioFrameObserver() {
        long handle = nextHandle++;
        observerHandles.add(handle);
        return handle;
    }

    @Implementation
    protected static void nativeDestroyAudioFrameObserver(long handle) {
        observerHandles.remove(handle);
    }

    @Implementation
    protected static int nativeSetAudioFrameObserver(long engineHandle, long observerHandle, Object listener) {
        Engine engine = engines.get(engineHandle);
        if (engine == null || !observerHandles.contains(observerHandle)) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.audioObserver = listener;
        return 0;
    }

    @Implementation
    protected static int nativeEnableAudioFrameObserver(long engineHandle, long observerHandle, boolean enable,
            int audioSource, int sampleRate, int channels, int mode) {
        Engine engine = engines.get(engineHandle);
        if (engine == null || !observerHandles.contains(observerHandle)) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        if (sampleRate <= 0 || channels < 1 || channels > 2) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        if (enable) {
            engine.observedSources.put(audioSource, new int[] {sampleRate, channels, mode});
        } else {
            engine.observedSources.remove(audioSource);
        }
        return 0;
    }

    @Implementation
    protected static int nativeConnect(long engineHandle, String token, String sid, String certFingerprint, String[] endpoints,
            int[] ports, int[] tcpPorts, int[] routeIndexes, String workspaceIdHash, int[] pubTracks, int[] subTracks,
            int[] pubTrackModes, int[] subTrackModes) {
        Engine engine = engines.get(engineHandle);
        if (engine.status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected
                || engine.status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnecting) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.token = token;
        engine.endpoints = endpoints;
        engine.routeIndexes = routeIndexes;
        engine.pubTracks = pubTracks;
        engine.subTracks = subTracks;
        engine.subModes = subTrackModes;
        // Goes to Connecting and then Connected or Failed before returning, without reaching any
        // endpoint; sid, certFingerprint, ports, tcpPorts, workspaceIdHash and pubTrackModes are
        // ignored, where the native engine uses its connection settings to set up the session.
        engine.setStatus(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnecting);
        // Without a relay there is nowhere to connect to.
        if (endpoints.length == 0) {
            engine.setStatus(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed);
            return 0;
        }
        engine.setStatus(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected);
        engine.main.postDelayed(engine.statsTick, STATS_PERIOD_MS);
        return 0;
    }

    @Implementation
    protected static int nativeDisconnect(long engineHandle) {
        Engine engine = engines.get(engineHandle);
        engine.main.removeCallbacks(engine.statsTick);
        if (engine.status != AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected) {
            engine.setStatus(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected);
        }
        return 0;
    }

    @Implementation
    protected static int nativeEnableLocalAudioVolumeIndication(long engineHandle, boolean reportSpeech, int interval, int smooth) {
        Engine engine = engines.get(engineHandle);
        if (interval < 0 || smooth < 0) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        engine.volumeIntervalMs = interval;
        engine.volumeSmooth = smooth;
        engine.reportSpeech = reportSpeech;
        return 0;
    }

    @Implementation
    protected static int nativeEnableSendMediaStream(long engineHandle, int trackType, boolean enable) {
        engines.get(engineHandle).sending.put(trackType, enable);
        return 0;
    }

    @Implementation
    protected static int nativeEnableSpeakerphone(long engineHandle, boolean enable) {
        Engine engine = engines.get(engineHandle);
        engine.speakerphone = enable;
        if (engine.audioManager != null) {
            call(engine.audioManager, "enableSpeakerphone", enable);
        }
        return 0;
    }

    @Implementation
    protected static int nativeMuteAudioCapture(long engineHandle, boolean mute) {
        engines.get(engineHandle).muted = mute;
        return 0;
    }

    @Implementation
    protected static int nativeSendDataMsg(long engineHandle, byte[] data) {
        Engine engine = engines.get(engineHandle);
        if (!engine.connected() || !Boolean.TRUE.equals(engine.sending.getOrDefault(
                AoqClientEngine.AoqTrackType.AoqTrackTypeData.getValue(), true))) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The message is only kept in sentDataMsgs and counted in sentBytes, where the native
        // engine delivers it to the remote side.
        engine.sentDataMsgs.add(data);
        engine.sentBytes += data.length;
        return 0;
    }

    @Implementation
    protected static int nativeSetAudioEncoderConfig(long engineHandle, int trackType, int codecType, int sampleRate, int channels, int bitrate) {
        return codec(engines.get(engineHandle).encoders, trackType, codecType, sampleRate, channels, bitrate);
    }

    @Implementation
    protected static int nativeSetAudioDecoderConfig(long engineHandle, int trackType, int codecType, int sampleRate, int channels, int bitrate) {
        return codec(engines.get(engineHandle).decoders, trackType, codecType, sampleRate, channels, bitrate);
    }

    private static int codec(Map<Integer, int[]> configs, int trackType, int codecType, int sampleRate, int channels, int bitrate) {
        boolean audioCodec = codecType == AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioPCM.getValue()
                || codecType == AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus.getValue();
        if (!audioCodec || sampleRate <= 0 || channels < 1 || channels > 2) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        configs.put(trackType, new int[] {codecType, sampleRate, channels, bitrate});
        return 0;
    }

    @Implementation
    protected static int nativeStartAudioCapture(long engineHandle, boolean isExternal, boolean isVoipMode, int channels) {
        Engine engine = engines.get(engineHandle);
        engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDeviceRecordStarting, 0);
        Context context = org.webrtc.aoq.ContextUtils.getApplicationContext();
        if (!isExternal && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            int code = AoqErrorCode.AoqECAudioDeviceRecordingAuthFailed.getValue();
            engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDeviceRecordFail, code);
            engine.error(AoqErrorCode.AoqECAudioDeviceRecordingAuthFailed, "record audio permission denied");
            return code;
        }
        engine.ensureAudioManager();
        call(engine.audioManager, "getAudioRecordParameters", isExternal, channels, 48000);
        // No microphone is opened here: captured frames come only from micCapture, where the
        // native engine records from the device.
        engine.capturing = true;
        engine.captureExternal = isExternal;
        engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDeviceRecordStarted, 0);
        return 0;
    }

    @Implementation
    protected static int nativeStopAudioCapture(long engineHandle) {
        Engine engine = engines.get(engineHandle);
        if (engine.capturing) {
            engine.capturing = false;
            engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDeviceRecordStopped, 0);
        }
        return 0;
    }

    @Implementation
    protected static int nativeStartAudioPlayer(long engineHandle, boolean isDefaultSpeaker, boolean isExternal, int channels, boolean isVoipMode) {
        Engine engine = engines.get(engineHandle);
        engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDevicePlayStarting, 0);
        if (!isDefaultSpeaker && !isVoipMode) {
            int code = AoqErrorCode.AoqECAudioDeviceEarpieceRequiresVoipMode.getValue();
            engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDevicePlayFail, code);
            engine.error(AoqErrorCode.AoqECAudioDeviceEarpieceRequiresVoipMode, "earpiece playback requires voip mode");
            return code;
        }
        engine.ensureAudioManager();
        call(engine.audioManager, "getAudioPlayoutParameters", isExternal, channels);
        call(engine.audioManager, "setDefaultAudioRouteToSpeakerphone", isDefaultSpeaker);
        engine.speakerphone = isDefaultSpeaker;
        // Nothing reaches a speaker here: played frames go only to the playback observer, where
        // the native engine renders them through the device's audio output.
        engine.playing = true;
        engine.playerPaused = false;
        engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDevicePlayStarted, 0);
        return 0;
    }

    @Implementation
    protected static int nativeStopAudioPlayer(long engineHandle) {
        Engine engine = engines.get(engineHandle);
        if (engine.playing) {
            engine.playing = false;
            engine.deviceState(AoqClientEngine.AoqAudioDeviceStateCode.AoqAudioDevicePlayStopped, 0);
        }
        return 0;
    }

    @Implementation
    protected static int nativePauseAudioPlayer(long engineHandle, int fadeMs) {
        Engine engine = engines.get(engineHandle);
        if (!engine.playing) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.playerPaused = true;
        return 0;
    }

    @Implementation
    protected static int nativeResumeAudioPlayer(long engineHandle, int fadeIn) {
        Engine engine = engines.get(engineHandle);
        if (!engine.playing) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.playerPaused = false;
        return 0;
    }

    @Implementation
    protected static int nativeInterruptAudioPlayer(long engineHandle, int trackType, int fadeMs) {
        Engine engine = engines.get(engineHandle);
        if (!engine.playing) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.interruptFadesMs.add(fadeMs);
        return 0;
    }

    @Implementation
    protected static int nativeAddAudioExternalStream(long engineHandle, String streamId, int trackType, int codecType,
            int channels, int sampleRate, int playoutVolume, int publishVolume, int maxBufferDuration, boolean enable3A) {
        Engine engine = engines.get(engineHandle);
        if (engine.streams.containsKey(streamId) || channels < 1 || channels > 2 || sampleRate <= 0 || maxBufferDuration <= 0) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        engine.streams.put(streamId, new Stream(trackType, channels, sampleRate, playoutVolume, publishVolume, maxBufferDuration));
        return 0;
    }

    @Implementation
    protected static int nativePushAudioExternalStreamData(long engineHandle, String streamId, byte[] data, int numOfSamples,
            int bytesPerSample, int numOfChannels, int samplesPerSec, int pushSequence, long timestampMs, int dataSize) {
        Engine engine = engines.get(engineHandle);
        Stream stream = engine.streams.get(streamId);
        if (stream == null || data == null || bytesPerSample != 2) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        byte[] pcm = dataSize > 0 && dataSize < data.length ? java.util.Arrays.copyOf(data, dataSize) : data;
        stream.drain();
        if (stream.bufferedBytes + pcm.length > stream.maxBufferMs * stream.bytesPerMs()) {
            return AoqErrorCode.AoqECAudioExternalBufferFull.getValue();
        }
        stream.bufferedBytes += pcm.length;
        engine.play(pcm, samplesPerSec, numOfChannels, stream.playoutVolume);
        engine.publish(pcm, samplesPerSec, numOfChannels, stream.publishVolume);
        return 0;
    }

    @Implementation
    protected static void nativeClearAudioExternalStreamBuffer(long engineHandle, String streamId, int fadeoutMs) {
        Stream stream = engines.get(engineHandle).streams.get(streamId);
        if (stream != null) {
            stream.bufferedBytes = 0;
            stream.cleared++;
        }
    }

    @Implementation
    protected static int nativeRemoveAudioExternalStream(long engineHandle, String streamId) {
        return engines.get(engineHandle).streams.remove(streamId) == null ? AoqErrorCode.AoqECParamInvalid.getValue() : 0;
    }

    @Implementation
    protected static int nativeSetAudioExternalStreamVolume(long engineHandle, String streamId, int direction, int volume) {
        Stream stream = engines.get(engineHandle).streams.get(streamId);
        if (stream == null || volume < 0 || volume > 400) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        if (direction == AoqClientEngine.AoqAudioStreamDirection.AoqAudioStreamPublish.getValue()) {
            stream.publishVolume = volume;
        } else {
            stream.playoutVolume = volume;
        }
        return 0;
    }

    @Implementation
    protected static int nativeGetAudioExternalStreamVolume(long engineHandle, String streamId, int direction) {
        Stream stream = engines.get(engineHandle).streams.get(streamId);
        if (stream == null) {
            return -AoqErrorCode.AoqECParamInvalid.getValue();
        }
        return direction == AoqClientEngine.AoqAudioStreamDirection.AoqAudioStreamPublish.getValue() ? stream.publishVolume : stream.playoutVolume;
    }

    private static void fileState(Engine engine, String fileId, AoqClientEngine.AoqAudioFileStateCode state,
            AoqClientEngine.AoqAudioFileErrorCode error) {
        AoqClientListener listener = engine.listener();
        if (listener != null) {
            AoqClientEngine.AoqAudioFileState info = new AoqClientEngine.AoqAudioFileState();
            info.fileId = fileId;
            info.stateCode = state;
            info.errorCode = error;
            listener.onAudioFileState(info);
        }
    }

    @Implementation
    protected static int nativeStartAudioFile(long engineHandle, String fileId, String filePath, int cycles, long startPositionMs,
            int publishVolume, int playoutVolume) {
        Engine engine = engines.get(engineHandle);
        File file = new File(filePath);
        if (!file.canRead()) {
            fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFileFailed, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileOpenFailed);
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        long duration = wavDurationMs(file);
        if (duration <= 0) {
            fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFileFailed, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileDecodeFailed);
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        AudioFile audioFile = new AudioFile(filePath, duration, cycles, Math.min(startPositionMs, duration), publishVolume, playoutVolume);
        audioFile.resumedAt = SystemClock.uptimeMillis();
        engine.files.put(fileId, audioFile);
        fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFileStarted, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileNoError);
        return 0;
    }

    @Implementation
    protected static int nativePauseAudioFile(long engineHandle, String fileId) {
        Engine engine = engines.get(engineHandle);
        AudioFile file = engine.files.get(fileId);
        if (file == null || file.resumedAt < 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        file.positionMs = file.played();
        file.resumedAt = -1;
        fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFilePaused, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileNoError);
        return 0;
    }

    @Implementation
    protected static int nativeResumeAudioFile(long engineHandle, String fileId) {
        Engine engine = engines.get(engineHandle);
        AudioFile file = engine.files.get(fileId);
        if (file == null || file.resumedAt >= 0) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        file.resumedAt = SystemClock.uptimeMillis();
        fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFileResumed, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileNoError);
        return 0;
    }

    @Implementation
    protected static int nativeStopAudioFile(long engineHandle, String fileId) {
        Engine engine = engines.get(engineHandle);
        if (engine.files.remove(fileId) == null) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        fileState(engine, fileId, AoqClientEngine.AoqAudioFileStateCode.AoqAudioFileStopped, AoqClientEngine.AoqAudioFileErrorCode.AoqAudioFileNoError);
        return 0;
    }

    @Implementation
    protected static long nativeGetAudioFileCurrentPosition(long engineHandle, String fileId) {
        AudioFile file = engines.get(engineHandle).files.get(fileId);
        return file == null ? -AoqErrorCode.AoqECParamInvalid.getValue() : file.position();
    }

    @Implementation
    protected static long nativeGetAudioFileDuration(long engineHandle, String fileId) {
        AudioFile file = engines.get(engineHandle).files.get(fileId);
        return file == null ? -AoqErrorCode.AoqECParamInvalid.getValue() : file.durationMs;
    }

    @Implementation
    protected static int nativeSetAudioFilePositionMillis(long engineHandle, String fileId, long position) {
        AudioFile file = engines.get(engineHandle).files.get(fileId);
        if (file == null || position < 0 || position > file.durationMs) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        file.positionMs = position;
        if (file.resumedAt >= 0) {
            file.resumedAt = SystemClock.uptimeMillis();
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetAudioFileVolume(long engineHandle, String fileId, int direction, int volume) {
        AudioFile file = engines.get(engineHandle).files.get(fileId);
        if (file == null || volume < 0 || volume > 100) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        if (direction == AoqClientEngine.AoqAudioStreamDirection.AoqAudioStreamPublish.getValue()) {
            file.publishVolume = volume;
        } else {
            file.playoutVolume = volume;
        }
        return 0;
    }

    @Implementation
    protected static int nativeGetAudioFileVolume(long engineHandle, String fileId, int direction) {
        AudioFile file = engines.get(engineHandle).files.get(fileId);
        if (file == null) {
            return -AoqErrorCode.AoqECParamInvalid.getValue();
        }
        return direction == AoqClientEngine.AoqAudioStreamDirection.AoqAudioStreamPublish.getValue() ? file.publishVolume : file.playoutVolume;
    }

    @Implementation
    protected static int nativeSetAppState(long engineHandle, int runState) {
        engines.get(engineHandle).appState = runState;
        return 0;
    }

    @Implementation
    protected static int nativeSetNetworkStatus(long engineHandle, int reachability) {
        engines.get(engineHandle).reachability = reachability;
        return 0;
    }

    @Implementation
    protected static int nativeSetNetworkType(long engineHandle, int netType) {
        engines.get(engineHandle).netType = netType;
        return 0;
    }

    @Implementation
    protected static int nativeSetDeviceOrientationMode(long engineHandle, int orientationDegrees) {
        Engine engine = engines.get(engineHandle);
        engine.orientation = orientationDegrees;
        if (engine.camera != null) {
            engine.camera.setOrientation(orientationDegrees);
        }
        return 0;
    }

    // region video

    @Implementation
    protected static long nativeCreateVideoFrameObserver() {
        return nativeCreateAudioFrameObserver();
    }

    @Implementation
    protected static void nativeDestroyVideoFrameObserver(long handle) {
        observerHandles.remove(handle);
    }

    @Implementation
    protected static int nativeSetVideoFrameObserver(long engineHandle, long observerHandle, Object listener) {
        Engine engine = engines.get(engineHandle);
        if (engine == null || !observerHandles.contains(observerHandle)) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.videoObserver = listener;
        return 0;
    }

    @Implementation
    protected static int nativeEnableVideoFrameObserver(long engineHandle, boolean enable, int videoSource, int trackType,
            int format, int alignment, int mode, boolean mirrorApplied) {
        Engine engine = engines.get(engineHandle);
        if (enable) {
            engine.observedVideo.put(videoSource, new int[] {trackType, format, alignment, mode});
        } else {
            engine.observedVideo.remove(videoSource);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetVideoEncoderConfig(long engineHandle, int trackType, int codecType, int width, int height, int fps,
            int bitrate, int minBitrate, int keyframeInterval, int mirrorMode, int orientationMode, boolean isExternal) {
        return videoCodec(engines.get(engineHandle).videoEncoders, trackType, codecType, width, height, fps, bitrate, isExternal);
    }

    @Implementation
    protected static int nativeSetVideoDecoderConfig(long engineHandle, int trackType, int codecType, int width, int height, int fps, int bitrate) {
        return videoCodec(engines.get(engineHandle).videoDecoders, trackType, codecType, width, height, fps, bitrate, false);
    }

    private static int videoCodec(Map<Integer, int[]> configs, int trackType, int codecType, int width, int height, int fps, int bitrate, boolean external) {
        boolean videoCodec = codecType == AoqClientEngine.AoqEncoderType.AoqEncoderTypeVideoH264.getValue()
                || codecType == AoqClientEngine.AoqEncoderType.AoqEncoderTypeVideoJpeg.getValue();
        if (!videoCodec || width <= 0 || height <= 0 || fps <= 0) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        configs.put(trackType, new int[] {codecType, width, height, fps, bitrate, external ? 1 : 0});
        return 0;
    }

    @Implementation
    protected static int nativeStartVideoCapture(long engineHandle, int width, int height, int fps, boolean isExternal, int cameraDirection) {
        Engine engine = engines.get(engineHandle);
        if (engine.camera != null && engine.camera.isPreviewRunning() || engine.videoExternal) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarting, 0);
        if (isExternal) {
            engine.videoExternal = true;
            engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
            return 0;
        }
        Context context = org.webrtc.aoq.ContextUtils.getApplicationContext();
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return cameraFailed(engine, AoqErrorCode.AoqECVideoDeviceCameraAuthFailed, "camera permission denied");
        }
        releaseCamera(engine);
        HandlerThread gl = new HandlerThread("AoqVideoGL");
        gl.start();
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        engine.textureHelper = new SurfaceTextureHelper(new Handler(gl.getLooper()), texture[0]);
        // As on phones, camera 0 faces back and camera 1 front.
        int cameraId = cameraDirection == AoqClientEngine.AoqCameraDirection.AoqCameraDirectionFront.getValue() ? 1 : 0;
        engine.cameraDirection = cameraDirection;
        engine.camera = AliVideoCaptureFactory.create(context, cameraId, AliVideoCapture.CameraAPI.ANY);
        engine.camera.setVideoSourceEventListener(new AliVideoCapture.VideoSourceEventListener() {
            @Override
            public void onVideoSourceError(int errorCode, String errorMessage) {
                cameraFailed(engine, errorCode == AliVideoCapture.VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION.getEventCode()
                        ? AoqErrorCode.AoqECVideoDeviceCameraAuthFailed
                        : errorCode == AliVideoCapture.VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode()
                        ? AoqErrorCode.AoqECVideoDeviceCameraOccupied : AoqErrorCode.AoqECVideoDeviceCameraOpenFail, errorMessage);
            }

            @Override
            public void onVideoSourceStarted() {
                engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
            }

            @Override
            public void onVideoSourceStoped() {
                engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped, 0);
            }
        });
        int videoTrack = AoqClientEngine.AoqTrackType.AoqTrackTypeVideo.getValue();
        engine.camera.setVideoSourceListener(new AliVideoCapture.VideoSourceListener() {
            @Override
            public void onVideoFrame(byte[] frame, long timestamp, int width, int height, int rotation, int format, int nativeContext) {
                AoqVideoPixelFormat pixelFormat = format == ImageFormat.NV21 ? AoqVideoPixelFormat.AoqVideoPixelFormatNV21 : AoqVideoPixelFormat.AoqVideoPixelFormatUnknown;
                engine.videoFrame(videoTrack, videoFrameData(pixelFormat, width, height, frame, timestamp), rotation, frame.length);
            }

            @Override
            public void onYUV420Frame(byte[] frameY, byte[] frameU, byte[] frameV, long timestamp, int width, int height, int stride, int nativeContext) {
                AoqVideoFrameData frame = videoFrameData(AoqVideoPixelFormat.AoqVideoPixelFormatI420, width, height, null, timestamp);
                frame.dataY = ByteBuffer.wrap(frameY);
                frame.dataU = ByteBuffer.wrap(frameU);
                frame.dataV = ByteBuffer.wrap(frameV);
                frame.strideY = stride;
                engine.videoFrame(videoTrack, frame, 0, frameY.length + frameU.length + frameV.length);
            }
        });
        engine.camera.setVideoSourceTextureListener((textureId, timestamp, w, h, rotation, fence, type, matrix) -> {
            AoqVideoFrameData frame = videoFrameData(AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES, w, h, null, timestamp);
            frame.textureId = textureId;
            frame.transformMatrix = matrix;
            engine.videoFrame(videoTrack, frame, rotation, w * h * 3 / 2);
        });
        engine.camera.init(cameraId, 0, width, height, fps, Math.max(0, engine.orientation), false, false, context,
                engine.textureHelper, AlivcBusiness.AlivcBusinessRtc.ordinal());
        return engine.camera.start(Math.max(0, engine.orientation)) == 0 ? 0 : AoqErrorCode.AoqECVideoDeviceCameraOpenFail.getValue();
    }

    static int cameraFailed(Engine engine, AoqErrorCode code, String message) {
        engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureFail, code.getValue());
        engine.error(code, message);
        return code.getValue();
    }

    static void releaseCamera(Engine engine) {
        if (engine.camera != null) {
            engine.camera.destroy();
            engine.camera = null;
            engine.textureHelper.getHandler().getLooper().quitSafely();
            engine.textureHelper.dispose();
        }
    }

    @Implementation
    protected static int nativeSwitchCamera(long engineHandle, int cameraDirection) {
        Engine engine = engines.get(engineHandle);
        if (engine.camera == null || !engine.camera.isPreviewRunning()) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        if (cameraDirection == engine.cameraDirection) {
            return 0;
        }
        if (engine.camera.switchCamera() != 0) {
            return AoqErrorCode.AoqECVideoDeviceCameraOpenFail.getValue();
        }
        engine.cameraDirection = cameraDirection;
        return 0;
    }

    @Implementation
    protected static int nativeStopVideoCapture(long engineHandle) {
        Engine engine = engines.get(engineHandle);
        if (engine.videoExternal) {
            engine.videoExternal = false;
            engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopping, 0);
            engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped, 0);
        } else if (engine.camera != null && engine.videoState != AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped) {
            engine.videoState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopping, 0);
            engine.camera.stop();
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetLocalView(long engineHandle, AoqRenderViewAdapter adapter, int renderMode, int trackType) {
        return bindView(engines.get(engineHandle).localViews, adapter, renderMode, trackType);
    }

    @Implementation
    protected static int nativeSetRemoteView(long engineHandle, AoqRenderViewAdapter adapter, int renderMode, int trackType) {
        return bindView(engines.get(engineHandle).remoteViews, adapter, renderMode, trackType);
    }

    /** Binds a new view handle to the adapter, which reports its surface from then on; null unbinds the track. */
    private static int bindView(Map<Integer, RenderView> tracks, AoqRenderViewAdapter adapter, int renderMode, int trackType) {
        RenderView view = adapter == null ? null : new RenderView(renderMode);
        views.values().remove(view == null ? tracks.remove(trackType) : tracks.put(trackType, view));
        if (view != null) {
            long handle = nextHandle++;
            views.put(handle, view);
            // The surface the adapter already holds, read as native code reads its fields.
            view.surface = ReflectionHelpers.getField(adapter, "mSurface");
            view.width = ReflectionHelpers.getField(adapter, "mWidth");
            view.height = ReflectionHelpers.getField(adapter, "mHeight");
            call(adapter, "setNative", handle);
        }
        return 0;
    }

    @Implementation
    protected static int nativePushExternalVideoFrame(long engineHandle, int trackType, int format, int width, int height,
            byte[] data, byte[] dataY, byte[] dataU, byte[] dataV, int strideY, int strideU, int strideV, int textureId,
            float[] transformMatrix, android.opengl.EGLContext eglContext, boolean mirror, long timestamp) {
        Engine engine = engines.get(engineHandle);
        boolean screen = trackType == AoqClientEngine.AoqTrackType.AoqTrackTypeScreen.getValue();
        if (screen ? !engine.screenInput : !engine.videoExternal) {
            return AoqErrorCode.AoqECVideoExternalCaptureNotEnabled.getValue();
        }
        AoqVideoPixelFormat pixelFormat = AoqVideoPixelFormat.fromValue(format);
        boolean texture = pixelFormat == AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES || pixelFormat == AoqVideoPixelFormat.AoqVideoPixelFormatTexture2D;
        int needed = pixelFormat == AoqVideoPixelFormat.AoqVideoPixelFormatBGRA || pixelFormat == AoqVideoPixelFormat.AoqVideoPixelFormatRGBA
                ? width * height * 4 : width * height * 3 / 2;
        int bytes = data != null ? data.length : dataY != null && dataU != null && dataV != null ? dataY.length + dataU.length + dataV.length : 0;
        if (width <= 0 || height <= 0 || pixelFormat == AoqVideoPixelFormat.AoqVideoPixelFormatUnknown || (texture ? textureId == 0 : bytes < needed)) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        AoqVideoFrameData frame = videoFrameData(pixelFormat, width, height, data, timestamp);
        frame.dataY = dataY == null ? null : ByteBuffer.wrap(dataY);
        frame.dataU = dataU == null ? null : ByteBuffer.wrap(dataU);
        frame.dataV = dataV == null ? null : ByteBuffer.wrap(dataV);
        frame.textureId = textureId;
        frame.transformMatrix = transformMatrix;
        engine.videoFrame(trackType, frame, 0, texture ? needed : bytes);
        return 0;
    }

    /**
     * An encoded frame for a track whose encoder is external: a JPEG must start with its SOI
     * marker, and one larger than the engine's maximum is dropped when the engine drops oversized
     * frames, refused otherwise. A frame taken is sent while the track is published.
     */
    @Implementation
    protected static int nativePushExternalVideoEncodedFrame(long engineHandle, int trackType, int codecId, int width, int height,
            byte[] data, long timestamp) {
        Engine engine = engines.get(engineHandle);
        int[] encoder = engine.videoEncoders.get(trackType);
        if (encoder == null || encoder[5] == 0) {
            return AoqErrorCode.AoqECVideoExternalEncoderNotEnabled.getValue();
        }
        boolean jpeg = codecId == AoqClientEngine.AoqVideoCodecType.AoqVideoCodecTypeJPEG.getValue();
        if (data == null || width <= 0 || height <= 0 || jpeg && (data.length < 2 || data[0] != (byte) 0xFF || data[1] != (byte) 0xD8)) {
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        if (data.length > engine.maxEncodedFrameBytes) {
            if (!engine.dropOversizedFrames) {
                return AoqErrorCode.AoqECVideoExternalBufferFull.getValue();
            }
            engine.encodedFramesDropped++;
            return 0;
        }
        // A taken frame is only counted here, where the native engine sends it on the track.
        engine.encodedFrames++;
        if (engine.connected() && Boolean.TRUE.equals(engine.sending.get(trackType))) {
            engine.sentBytes += data.length;
        }
        return 0;
    }

    @Implementation
    protected static void nativeSetScreenCaptureEventSink(long engineHandle, AoqScreenShareManager manager) {
        engines.get(engineHandle).screenSink = manager;
    }

    /** Switches the screen track's input and reports the result to the event sink, as the native side does. */
    @Implementation
    protected static int nativeSetScreenCaptureInput(long engineHandle, boolean enabled) {
        Engine engine = engines.get(engineHandle);
        engine.screenInput = enabled;
        if (engine.screenSink != null) {
            engine.screenSink.onScreenCaptureInputResult(enabled, 0);
        }
        return 0;
    }

    @Implementation
    protected static void nativeReportScreenCaptureDiagnostic(long engineHandle, long epoch, String stage, String level, int code,
            String message, long elapsedMilliseconds) {
        Engine engine = engines.get(engineHandle);
        synchronized (engine.diagnostics) {
            engine.diagnostics.add(stage + " " + level + " " + code);
        }
    }

}
