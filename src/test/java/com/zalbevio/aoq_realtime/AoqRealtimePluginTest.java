/*
 * Robolectric tests of the aoq_realtime Flutter plugin, run inside the example app with the native
 * engine replaced by ShadowAoqClientEngineImpl. That shadow records what the plugin configures and
 * lets tests feed microphone audio, remote audio and data messages. launch captures everything the
 * plugin posts on aoq_realtime/events into events, then opens the aoq_realtime method channel that
 * call uses to invoke methods. Tests connect, drive the plugin through call and tone, and check
 * the shadow engine's state, the files under aoq_dump and the collected events filtered by their
 * type field. Every test ends with a disconnect.
 */
package com.zalbevio.aoq_realtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import app.StartExample;

import com.alibaba.aoq.clientsdk.ShadowAoqClientEngineImpl;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AoqRealtimePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<?, ?>> events = new ArrayList<>();
    private MethodChannel channel;

    @Before
    public void launch() {
        // Capture needs the recording permission; the last test denies it to provoke a fatal
        // error.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BinaryMessenger dart = StartExample.launch(app).getDartExecutor().getDartMessenger();
        // This handler sits on the Dart side of the event channel and captures what the plugin
        // sends; each message decodes to a list whose first element is the event map.
        dart.setMessageHandler("aoq_realtime/events", (message, reply) ->
                events.add((Map<?, ?>) ((List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message)).get(0)));
        // The plugin's event stream only starts sending once Dart asks it to listen.
        new MethodChannel(dart, "aoq_realtime/events").invokeMethod("listen", null, null);
        channel = new MethodChannel(dart, "aoq_realtime");
    }

    @After
    public void disconnect() {
        call("disconnect", null);
    }

    private Object call(String method, Map<String, Object> args) {
        // The reply is read as soon as invokeMethod returns, so this relies on the plugin
        // answering on the calling thread; a method that never answers yields null.
        Object[] reply = new Object[1];
        channel.invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                // Errors become "error " plus their code, so tests can compare them with plain
                // strings such as error not_connected.
                reply[0] = "error " + code;
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        return reply[0];
    }

    /**
     * Takes alternating keys and values; for example, args("enable", true) gives {enable=true}.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static final Object RELAYS = List.of(args("endpoint", "relay.local", "port", 4433));

    /** A 440 Hz tone in 10 ms frames at 16 kHz mono, with time passing as it plays. */
    static void tone(boolean mic, int amplitude, int ms) {
        // Each 10 ms frame at 16 kHz is 160 samples of 16-bit little-endian PCM, or 320 bytes, so
        // 100 ms of tone adds 3200 bytes to a dump.
        for (int t = 0; t < ms; t += 10) {
            ByteBuffer frame = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 160; i++) {
                // t * 16 + i is the absolute sample index, which keeps the sine's phase continuous
                // across frames.
                frame.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * (t * 16 + i) / 16000)));
            }
            if (mic) {
                ShadowAoqClientEngineImpl.micCapture(frame.array(), 16000, 1);
            } else {
                ShadowAoqClientEngineImpl.remoteAudio(frame.array(), 16000, 1);
            }
            // Advancing the main looper by each frame's length lets the plugin's timed work, such
            // as the volume meter and playback tracking, see time pass.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private List<Map<?, ?>> events(String type) {
        // Running queued main-looper tasks first delivers events the plugin has posted but not yet
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<?, ?>> typed = new ArrayList<>();
        for (Map<?, ?> event : events) {
            if (type.equals(event.get("type"))) {
                typed.add(event);
            }
        }
        return typed;
    }

    @Test
    public void connectReportsEachStepAndAgainReplacesTheSession() {
        assertEquals(ShadowAoqClientEngineImpl.VERSION, call("version", null));
        Map<?, ?> report = (Map<?, ?>) call("connect", args("token", "t", "codec", "pcm", "encoderSampleRate", 48000,
                "volumeIntervalMs", 200, "observePlayback", true, "dumpUplink", true, "streamPlayback", true, "relayEndpoints", RELAYS));
        // A connect with every option enabled reports a result for each setup step, and every
        // result is 0.
        for (String step : new String[] {"send_off", "encoder", "decoder", "capture", "player", "volume", "observer_set",
                "observer", "dump_cap", "dump_pub", "connect"}) {
            assertEquals(step, 0, report.get(step));
        }
        ShadowAoqClientEngineImpl.Engine first = ShadowAoqClientEngineImpl.engine();
        assertArrayEquals(new int[] {1, 48000, 1, 32000}, first.encoders.get(0));
        assertArrayEquals(new int[] {1, 24000, 1, 32000}, first.decoders.get(0));
        assertEquals("t", first.token);
        assertArrayEquals(new int[] {0, 2}, first.subTracks);
        assertArrayEquals(new int[] {1, 0}, first.subModes);
        assertEquals(200, first.volumeIntervalMs);

        // Connecting again with only relays replaces the engine; the report holds just the six
        // steps that run without options.
        report = (Map<?, ?>) call("connect", args("relayEndpoints", RELAYS));
        assertEquals(List.of("send_off", "encoder", "decoder", "capture", "player", "connect").size(), report.size());
        ShadowAoqClientEngineImpl.Engine second = ShadowAoqClientEngineImpl.engine();
        assertNotEquals(first.handle, second.handle);
        assertEquals(2, second.encoders.get(0)[0]);
        List<Object> statuses = new ArrayList<>();
        for (Map<?, ?> event : events("status")) {
            statuses.add(event.get("status"));
        }
        // The old session reports disconnected before the new one starts connecting.
        assertEquals(List.of("connecting", "connected", "disconnected", "connecting", "connected"), statuses);
    }

    @Test
    public void engineFailureAnswersUnsupportedAndCallsWithoutAnEngineAnswerNotConnected() {
        for (String method : new String[] {"enableSendAudio", "muteCapture", "setSpeakerphone", "interruptPlayback", "send"}) {
            // Without a connect, every engine call answers not_connected.
            assertEquals(method, "error not_connected", call(method, args()));
        }
        ShadowAoqClientEngineImpl.libraryMissing = true;
        try {
            // libraryMissing is static on the shadow, so it is reset in finally to keep it from
            // leaking into other tests. The failed connect leaves no engine behind.
            assertEquals("error unsupported", call("connect", args("relayEndpoints", RELAYS)));
        } finally {
            ShadowAoqClientEngineImpl.libraryMissing = false;
        }
        assertEquals("error not_connected", call("send", args("json", "{}")));
    }

    @Test
    public void callsReachTheEngine() {
        call("connect", args("relayEndpoints", RELAYS));
        ShadowAoqClientEngineImpl.Engine engine = ShadowAoqClientEngineImpl.engine();
        assertFalse(engine.sending.get(0));
        assertEquals(0, call("enableSendAudio", args("enable", true)));
        assertTrue(engine.sending.get(0));
        assertEquals(0, call("muteCapture", args("mute", true)));
        assertTrue(engine.muted);
        // Speakerphone changes are applied on the main looper, so it is idled before checking;
        // connect has turned the speakerphone on.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(0, call("setSpeakerphone", args("on", false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, call("interruptPlayback", args()));
        // interruptPlayback without arguments fades over 100 ms.
        assertEquals(List.of(100), engine.interruptFadesMs);
        assertEquals(0, call("send", args("json", "{\"a\":1}")));
        assertEquals("{\"a\":1}", new String(engine.sentDataMsgs.get(0)));
    }

    @Test
    public void disconnectTearsDownEngineMeterAndDump() {
        call("connect", args("observePlayback", true, "dumpUplink", true, "relayEndpoints", RELAYS));
        call("enableSendAudio", args("enable", true));
        // This plays 100 ms of sent, unmuted capture, so both dump files, captured and published,
        // end up with 3200 bytes.
        tone(true, 8000, 100);
        assertEquals(0, call("disconnect", null));
        assertNull(ShadowAoqClientEngineImpl.engine());
        File[] dumps = new File(app.getFilesDir(), "aoq_dump").listFiles();
        assertEquals(2, dumps.length);
        for (File dump : dumps) {
            assertEquals(3200, dump.length());
        }
        // No meter tick is left to run.
        shadowOf(Looper.getMainLooper()).idle();
        // A zero next-task time means nothing is queued, so no meter tick survived the disconnect.
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), events("playback"));
    }

    @Test
    public void uplinkDumpWritesTheCapturedAndPublishedPairAndPrunesOldFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "aoq_dump");
        dir.mkdirs();
        // These are twelve older capture dumps, with zero-padded names so they sort by index.
        for (int i = 0; i < 12; i++) {
            assertTrue(new File(dir, String.format("0000_0000%02d_cap.pcm", i)).createNewFile());
        }
        call("connect", args("dumpUplink", true, "relayEndpoints", RELAYS));
        call("muteCapture", args("mute", true));
        tone(true, 8000, 50);
        call("enableSendAudio", args("enable", true));
        tone(true, 8000, 50);
        call("disconnect", null);
        String[] names = dir.list();
        java.util.Arrays.sort(names);
        // The new pair is written and the two oldest, 00 and 01, are pruned, leaving 12 files with
        // the new pair sorting last.
        assertEquals(12, names.length);
        assertEquals("0000_000002_cap.pcm", names[0]);
        File cap = new File(dir, names[10]);
        File pub = new File(dir, names[11]);
        assertTrue(cap.getName().endsWith("_cap.pcm") && pub.getName().endsWith("_pub.pcm"));
        // The captured dump covers both 50 ms bursts, 10 frames or 3200 bytes, while the published
        // one holds 5 frames, or 1600 bytes.
        assertEquals(3200, cap.length());
        // Only what was sent is published, and muted capture is sent as silence.
        assertEquals(1600, pub.length());
    }

    @Test
    public void engineEventsReachTheEventChannel() {
        call("connect", args("volumeIntervalMs", 100, "observePlayback", true, "relayEndpoints", RELAYS));
        call("enableSendAudio", args("enable", true));
        // After connect and enabling send, device events report recording, then playback, starting
        // and started, in that order.
        assertEquals(List.of("RecordStarting", "RecordStarted", "PlayStarting", "PlayStarted"), field(events("device"), "state"));

        // The platform audio manager's focus and route changes come through the engine.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The plugin requested audio focus during connect; calling its listener with a transient
        // loss yields a focus event and an interruption that began.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(List.of(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), field(events("focus"), "focus"));
        assertEquals(List.of(true), field(events("interrupted"), "began"));
        app.sendBroadcast(new android.content.Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        List<Object> routes = field(events("route"), "route");
        // Only the last route event is checked, because earlier ones may come from connect; it
        // must reflect the plug state 1 that was sent.
        assertEquals(1, routes.get(routes.size() - 1));

        tone(true, 8000, 200);
        List<Map<?, ?>> volumes = events("volume");
        // With a 100 ms volume interval, 200 ms of tone gives two volume events, and the tone
        // counts as speech.
        assertEquals(2, volumes.size());
        assertEquals(true, volumes.get(0).get("speech"));

        ShadowAoqClientEngineImpl.remoteDataMsg("{\"b\":2}".getBytes());
        assertEquals(List.of("{\"b\":2}"), field(events("data"), "text"));

        tone(false, 8000, 300);
        // 300 ms of remote audio marks playback as audible.
        assertEquals(List.of(true), field(events("playback"), "audible"));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        List<Map<?, ?>> playback = events("playback");
        assertEquals(false, playback.get(1).get("audible"));
        // After two silent seconds, a second playback event reports playback inaudible with a ms
        // value of 290.
        assertEquals(290L, ((Number) playback.get(1).get("ms")).longValue());

        List<Map<?, ?>> stats = events("stats");
        assertEquals(1, stats.size());
        assertTrue(((Number) stats.get(0).get("sendKbps")).intValue() > 0);

        // Full-scale capture on the loudspeaker howls: a warning, not fatal.
        tone(true, 32767, 10);
        // A single full-scale 10 ms frame raises one error event that is not fatal.
        assertEquals(List.of(false), field(events("error"), "fatal"));
        call("disconnect", null);

        // Without the recording permission the capture fails: a fatal error.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call("connect", args("relayEndpoints", RELAYS));
        List<Map<?, ?>> errors = events("error");
        // The error list still holds the earlier non-fatal warning at index 0, because collected
        // events survive the disconnect, so the permission failure is the second entry.
        assertEquals(121, errors.get(1).get("code"));
        assertEquals(true, errors.get(1).get("fatal"));
    }

    /**
     * Pulls one key from each event in order, with null where an event lacks that key.
     */
    private static List<Object> field(List<Map<?, ?>> events, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<?, ?> event : events) {
            values.add(event.get(key));
        }
        return values;
    }
}
