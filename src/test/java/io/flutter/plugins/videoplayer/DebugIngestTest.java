/*
 * DebugIngest.log is tested end to end against an HttpServer on a free loopback port, whose URL
 * reaches the logger through the debug.ingest.endpoint system property. The handler queues the
 * posted body, and the test parses it and checks its message, location and data fields.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class DebugIngestTest {
    @Test
    public void postsTheEntryToTheEndpoint() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ingest", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with a length of -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("debug.ingest.endpoint",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ingest");
        try {
            DebugIngest.log("H1", "Player:42", "seek", new JSONObject().put("position", 5000));
            // If nothing arrives within 10 s, poll returns null and building the JSONObject fails
            // the test.
            JSONObject entry = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals("seek", entry.getString("message"));
            assertEquals("Player:42", entry.getString("location"));
            assertEquals(5000, entry.getJSONObject("data").getInt("position"));
        } finally {
            // Clearing the property and stopping the server in finally keeps them from leaking
            // into other tests, even when an assertion fails.
            System.clearProperty("debug.ingest.endpoint");
            server.stop(0);
        }
    }
}
