/*
 * Sends one JSON record per log call to an HTTP endpoint on a new background thread, so the caller
 * never waits on the network. The record carries the fixed session id, the caller's hypothesis id,
 * location, message and data, plus the current time in milliseconds.
 */
package io.flutter.plugins.videoplayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Fire-and-forget JSON logger that posts to a fixed local endpoint, or to the one that the system
 * property debug.ingest.endpoint names.
 */
final class DebugIngest {

    private static final String ENDPOINT = "http://127.0.0.1:7907/ingest/342bc796-da1b-4eca-943f-c9b70e3d108e";
    private static final String SESSION_ID = "58ebbc";

    public DebugIngest() {
    }

    public static void log(String hypothesisId,
                           String location,
                           String message,
                           JSONObject data) {
        // Each call starts its own thread. A failed connection, a timeout or a bad response is
        // swallowed by the catch, so nothing reaches the caller.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("sessionId", SESSION_ID);
                payload.put("hypothesisId", hypothesisId);
                payload.put("location", location);
                payload.put("message", message);
                payload.put("data", data);
                payload.put("timestamp", System.currentTimeMillis());

                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The system property is read on every call, so setting it sends later records to
                // another endpoint.
                URL url = new URL(System.getProperty("debug.ingest.endpoint", ENDPOINT));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(400);
                conn.setReadTimeout(400);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Debug-Session-Id", SESSION_ID);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.flush();
                // Reading the response code makes the request complete before disconnect; the code
                // itself is discarded.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "dbg" + SESSION_ID).start();
    }
}
