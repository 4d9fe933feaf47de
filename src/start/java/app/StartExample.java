package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.platform.VideoSurfaceCompat;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.file.Files;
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

/**
 * The start: does the Flutter engine's part under Robolectric (the Android host). It attaches the
 * project's plugins and channels to the stand-in engine as the app does at launch, then delivers
 * the calls in the file named by -Dcalls (one JSON object a line: {"channel", "method",
 * "arguments"} for a method channel, {"channel", "message"} for a message channel) and prints
 * each reply and each event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The event channels of the attached plugins, listened on from the Dart side. */
    static final String[] EVENT_CHANNELS = {};

    /** What the app does at launch. */
    public static FlutterEngine launch(Context context) {
        VideoSurfaceCompat.INSTANCE.forceGlTexturesIfNeeded(context);
        FlutterEngine engine = new FlutterEngine(context);
        VideoSurfaceCompat.INSTANCE.registerChannel(engine, context);
        return engine;
    }

    @Test
    public void start() throws Exception {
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
