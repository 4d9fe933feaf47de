package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import android.Manifest;

import app.platform.VideoSurfaceCompat;

import com.alibaba.aoq.clientsdk.ShadowAoqClientEngineImpl;
import com.aliyun.emas.apm.flutter.AlicloudApmPlugin;
import com.zalbevio.aoq_realtime.AoqRealtimePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Flutter engine's part under Robolectric (the Android host). It attaches the
 * project's plugins and channels to the stand-in engine as the app does at launch, then delivers
 * the calls in the file named by -Dcalls (one JSON object a line: {"channel", "method",
 * "arguments"} for a method channel, {"channel", "message"} for a message channel) and prints
 * each reply and each event. The user's part and the far side's are lines too: {"idle": ms} lets
 * that much time pass; {"remote": "data", "text"} is a data message from the remote side;
 * {"remote": "audio" or "mic", "amplitude", "ms"} is a 440 Hz tone from the remote side or into
 * the microphone (16 kHz mono), given to the realtime engine's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The event channels of the attached plugins, listened on from the Dart side. */
    static final String[] EVENT_CHANNELS = {"aoq_realtime/events"};

    /** What the app does at launch. */
    public static FlutterEngine launch(Context context) {
        VideoSurfaceCompat.INSTANCE.forceGlTexturesIfNeeded(context);
        FlutterEngine engine = new FlutterEngine(context);
        VideoSurfaceCompat.INSTANCE.registerChannel(engine, context);
        engine.addPlugin(new AoqRealtimePlugin());
        engine.addPlugin(new AlicloudApmPlugin());
        return engine;
    }

    @Test
    public void start() throws Exception {
        // The user grants the recording permission that the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FlutterEngine engine = launch(RuntimeEnvironment.getApplication());
        BinaryMessenger dart = engine.getDartExecutor().getDartMessenger();
        for (String channel : EVENT_CHANNELS) {
            dart.setMessageHandler(channel, (message, reply) ->
                    System.out.println("event " + channel + ": " + StandardMessageCodec.INSTANCE.decodeMessage(message)));
            new MethodChannel(dart, channel).invokeMethod("listen", null, printer(channel + " listen"));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/start/calls.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            if (call.has("idle")) {
                ShadowLooper.idleMainLooper(call.getLong("idle"), java.util.concurrent.TimeUnit.MILLISECONDS);
                continue;
            }
            if (call.has("remote")) {
                remote(call);
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            String channel = call.getString("channel");
            if (call.has("method")) {
                String method = call.getString("method");
                new MethodChannel(dart, channel).invokeMethod(method, toJava(call.opt("arguments")), printer(channel + " " + method));
            } else {
                new BasicMessageChannel<>(dart, channel, StandardMessageCodec.INSTANCE)
                        .send(toJava(call.opt("message")), reply -> System.out.println(channel + " -> " + reply));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The far side's part, through the realtime engine's stand-in. */
    private static void remote(JSONObject call) throws Exception {
        String kind = call.getString("remote");
        if (kind.equals("data")) {
            ShadowAoqClientEngineImpl.remoteDataMsg(call.getString("text").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // 10 ms frames of a 440 Hz tone at 16 kHz mono, with time passing as they play.
        for (int t = 0; t < call.getInt("ms"); t += 10) {
            ByteBuffer frame = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 160; i++) {
                frame.putShort((short) (call.getInt("amplitude") * Math.sin(2 * Math.PI * 440 * (t * 16 + i) / 16000)));
            }
            if (kind.equals("mic")) {
                ShadowAoqClientEngineImpl.micCapture(frame.array(), 16000, 1);
            } else {
                ShadowAoqClientEngineImpl.remoteAudio(frame.array(), 16000, 1);
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static MethodChannel.Result printer(String label) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(label + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(label + " -> not implemented");
            }
        };
    }

    /** JSON values as the standard codec's types: lists, maps, numbers, strings, null. */
    static Object toJava(Object json) throws Exception {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }
}
