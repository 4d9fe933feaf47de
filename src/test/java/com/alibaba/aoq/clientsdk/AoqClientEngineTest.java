package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioStreamDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AoqClientEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the file id and the state name without its common prefix, for example "bgm
     * Started".
     */
    private final List<String> heard = new ArrayList<>();
    private AoqClientEngine engine;
    private ShadowAoqClientEngineImpl.Engine stand;

    @Before
    public void create() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onAudioFileState(AoqClientEngine.AoqAudioFileState state) {
                heard.add(state.fileId + " " + state.stateCode.name().replace("AoqAudioFile", ""));
            }
        });
        stand = ShadowAoqClientEngineImpl.engine();
    }

    @After
    public void destroy() {
        // destroy is static: it tears down the engine that the next test's createEngine replaces.
        AoqClientEngine.destroy();
    }

    /**
     * Builds a silent 16-bit mono frame at 16 kHz: 2 bytes a sample, so pcm(160) is 320 bytes, or
     * 10 ms.
     */
    private static AoqClientEngine.AoqAudioFrameData pcm(int samples) {
        AoqClientEngine.AoqAudioFrameData frame = new AoqClientEngine.AoqAudioFrameData();
        frame.dataPtr = new byte[samples * 2];
        frame.dataSize = frame.dataPtr.length;
        frame.numOfSamples = samples;
        frame.bytesPerSample = 2;
        frame.numOfChannels = 1;
        frame.samplesPerSec = 16000;
        return frame;
    }

    @Test
    public void codecConfigsReachTheEngineAndCallsAfterDestroyAreStateInvalid() {
        AoqClientEngine.AoqAudioCodecConfig config = new AoqClientEngine.AoqAudioCodecConfig();
        config.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus;
        config.sampleRate = 48000;
        config.channel = 2;
        config.bitrate = 64000;
        assertEquals(0, engine.setAudioEncoderConfig(config));
        assertArrayEquals(new int[] {2, 48000, 2, 64000}, stand.encoders.get(0));

        AoqClientEngine.destroy();
        // After destroy the setters return the state-invalid code, the duration getter returns
        // that code negated, and isSpeakerphoneEnabled returns false.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue(), engine.setAudioDecoderConfig(config));
        assertEquals(-AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue(), engine.getAudioFileDuration("f"));
        assertFalse(engine.isSpeakerphoneEnabled());
    }

    @Test
    public void connectSendsNullTrackListsAsNoTracks() {
        AoqClientEngine.AoqConnectConfig config = new AoqClientEngine.AoqConnectConfig();
        config.publishTracks = null;
        config.subscribeTracks = null;
        assertEquals(0, engine.connect(config));
        assertEquals(0, stand.pubTracks.length + stand.subTracks.length + stand.subModes.length);
    }

    @Test
    public void audioFileMixesWithPositionPauseResumeVolumeAndStop() throws Exception {
        File wav = new File(app.getFilesDir(), "music.wav");
        // A 44-byte PCM WAV header: format 1, one channel, 16000 samples a second, 2 bytes a
        // sample, 32000 data bytes. That is 16000 samples, or 1000 ms, the duration asserted
        // below.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(36 + 32000).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(32000);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(new byte[32000]);
        }
        AoqClientEngine.AoqAudioFileMixConfig config = new AoqClientEngine.AoqAudioFileMixConfig();
        config.fileName = wav.getPath();
        config.cycles = 1;
        assertEquals(0, engine.startAudioFile("bgm", config));
        assertEquals(1000, engine.getAudioFileDuration("bgm"));
        // The position follows looper time: 300 ms of idling gives position 300.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(300, engine.getAudioFileCurrentPosition("bgm"));
        assertEquals(0, engine.pauseAudioFile("bgm"));
        // While paused, idling does not move the position.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(300, engine.getAudioFileCurrentPosition("bgm"));
        assertEquals(0, engine.resumeAudioFile("bgm"));
        assertEquals(0, engine.setAudioFilePositionMillis("bgm", 900));
        // After a seek to 900, 500 ms of idling stops at the 1000 ms end rather than 1400, with
        // cycles set to 1.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1000, engine.getAudioFileCurrentPosition("bgm"));
        assertEquals(0, engine.setAudioFileVolume("bgm", AoqAudioStreamDirection.AoqAudioStreamPublish, 40));
        assertEquals(40, engine.getAudioFileVolume("bgm", AoqAudioStreamDirection.AoqAudioStreamPublish));
        // Volume is kept per direction: only publish was set to 40, and playout stays at 100.
        assertEquals(100, engine.getAudioFileVolume("bgm", AoqAudioStreamDirection.AoqAudioStreamPlayout));
        assertEquals(0, engine.stopAudioFile("bgm"));
        config.fileName = new File(app.getFilesDir(), "missing.wav").getPath();
        // A missing file makes start return nonzero and reports Failed to the listener.
        assertTrue(engine.startAudioFile("gone", config) != 0);
        // Seeks and volume changes report no state, so the listener sees only these five entries,
        // in this order.
        assertEquals(List.of("bgm Started", "bgm Paused", "bgm Resumed", "bgm Stopped", "gone Failed"), heard);
    }

    @Test
    public void externalStreamsAndFrameObserversCarryTheAudio() {
        List<String> frames = new ArrayList<>();
        engine.setAudioFrameObserver(new AoqClientListener.AoqAudioFrameListener() {
            @Override
            public void onCapturedAudioFrame(AoqClientEngine.AoqAudioFrameData frame) {
                frames.add("captured " + frame.numOfSamples);
            }

            @Override
            public void onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData frame) {
                frames.add("playback " + frame.numOfSamples);
            }
        });
        AoqClientEngine.AoqAudioObserverConfig observe = new AoqClientEngine.AoqAudioObserverConfig();
        // Observing is switched on per source, and each source must be on for its frames to be
        // recorded.
        engine.enableAudioFrameObserver(true, AoqClientEngine.AoqAudioSource.AoqAudioSourceCaptured, observe);
        engine.enableAudioFrameObserver(true, AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback, observe);
        engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig());
        engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig());
        // A 320-byte mic frame holds 160 samples, which shows up as "captured 160".
        ShadowAoqClientEngineImpl.micCapture(new byte[320], 16000, 1);

        AoqClientEngine.AoqAudioExternalStreamConfig config = new AoqClientEngine.AoqAudioExternalStreamConfig();
        config.sampleRate = 16000;
        // 100 ms at 16 kHz is 1600 samples, so pcm(1600) fills the buffer exactly.
        config.maxBufferDuration = 100;
        assertEquals(0, engine.addAudioExternalStream("tts", config));
        assertEquals(0, engine.setAudioExternalStreamVolume("tts", AoqAudioStreamDirection.AoqAudioStreamPlayout, 50));
        assertEquals(50, engine.getAudioExternalStreamVolume("tts", AoqAudioStreamDirection.AoqAudioStreamPlayout));
        assertEquals(0, engine.pushAudioExternalStreamData("tts", pcm(1600)));
        // 100 ms are buffered: more does not fit until it plays or is cleared.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECAudioExternalBufferFull.getValue(), engine.pushAudioExternalStreamData("tts", pcm(160)));
        // Clearing empties the buffer, so a 160-sample push fits again.
        engine.clearAudioExternalStreamBuffer("tts", 0);
        assertEquals(0, engine.pushAudioExternalStreamData("tts", pcm(160)));
        // The expected list has playback entries only for the two accepted pushes above; with
        // playback observing off from here, the later push is not listed.
        engine.enableAudioFrameObserver(false, AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback, observe);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, engine.pushAudioExternalStreamData("tts", pcm(160)));
        assertEquals(0, engine.removeAudioExternalStream("tts"));
        // Once removed, the stream name is unknown and a push to it returns nonzero.
        assertTrue(engine.pushAudioExternalStreamData("tts", pcm(160)) != 0);
        assertEquals(List.of("captured 160", "playback 1600", "playback 160"), frames);
    }

    @Test
    public void speakerphoneStateFollowsTheRoute() {
        // The speaker route is on before any player starts.
        assertTrue(engine.isSpeakerphoneEnabled());
        // With telephony declared and VoIP mode on, the route still starts on the speaker; only
        // enableSpeakerphone(false) turns it off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AoqClientEngine.AoqAudioPlaybackConfig playback = new AoqClientEngine.AoqAudioPlaybackConfig();
        playback.isVoipMode = true;
        engine.startAudioPlayer(playback);
        // The looper is idled before each check, so main-thread work on the route has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isSpeakerphoneEnabled());
        engine.enableSpeakerphone(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isSpeakerphoneEnabled());
    }

    @Test
    public void deviceMonitorFeedsAppStateAndNetworkStatusToTheEngine() {
        assertEquals(0, stand.appState);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, stand.appState);
        activity.resume();
        assertEquals(0, stand.appState);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with subtype 13 is made active and broadcast; the engine then
        // gets reachability 2 and network type 4.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stand.reachability);
        assertEquals(4, stand.netType);
        // With no active network, the reachability becomes 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stand.reachability);
    }
}
