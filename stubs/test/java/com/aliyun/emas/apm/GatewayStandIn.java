package com.aliyun.emas.apm;

import com.aliyun.emas.apm.util.HmacUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the APM upload gateway, on 127.0.0.1. It checks each upload's signature (HMAC of
 * app key and body MD5, keyed with the app's secret) and its gzip JSON body, keeps the accepted
 * ones, and answers device/setting/sample with the settings it is given. A bad signature gets 403.
 * For remote logs it answers a path among its configs ("tlog/task") with that config, answers
 * tlog/token with a token and an upload url (on itself) for each file named, and keeps each file
 * then put there with its token, together with the comment and task id of its token request.
 * While it runs, the apm.gateway setting points at it.
 */
public class GatewayStandIn {
    public record Upload(String path, JSONObject body) {
    }

    public record LogFile(String name, String comment, String taskId, String content) {
    }

    public final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();
    public volatile String appSecret;
    public volatile JSONObject settings = new JSONObject();
    public final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    public final BlockingQueue<LogFile> logFiles = new LinkedBlockingQueue<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final String appKey;
    private final HttpServer server;

    public GatewayStandIn(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("apm.gateway", url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("apm.gateway");
    }

    /**
     * The body of the next upload of the event id, or null when none comes within the time.
     */
    public JSONObject next(String eventId, long millis) throws InterruptedException {
        Upload upload;
        while ((upload = uploads.poll(millis, TimeUnit.MILLISECONDS)) != null) {
            if (eventId.equals(upload.body().optString("eventId"))) {
                return upload.body();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestURI().getPath().startsWith("/tlog/file/")) {
            JSONObject request = tokens.remove(exchange.getRequestURI().getPath());
            String token = request == null ? null : "Bearer " + request.optString("token");
            if (token == null || !token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 403, "bad token");
                return;
            }
            logFiles.add(new LogFile(request.optString("fileName"), request.optString("comment", null),
                    request.optString("taskId", null), new String(body, StandardCharsets.UTF_8)));
            answer(exchange, 200, "");
            return;
        }
        String signature = HmacUtils.getHmac(appKey + HmacUtils.getMD5String(body), appSecret);
        if (!appKey.equals(exchange.getRequestHeaders().getFirst("x-apm-app-key"))
                || !signature.equals(exchange.getRequestHeaders().getFirst("x-apm-signature"))) {
            answer(exchange, 403, "{\"success\":false,\"message\":\"bad signature\"}");
            return;
        }
        JSONObject json;
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(body))) {
            json = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 400, "{\"success\":false,\"message\":\"bad body\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        uploads.add(new Upload(path, json));
        boolean askSettings = path.equals("device/setting/sample");
        JSONObject data;
        try {
            data = path.equals("tlog/token") ? tokenReply(json.getJSONObject("payload")) : configs.get(path);
        } catch (JSONException e) {
            answer(exchange, 400, "{\"success\":false,\"message\":\"bad token request\"}");
            return;
        }
        answer(exchange, 200, "{\"success\":true" + (askSettings ? ",\"data\":" + settings : "")
                + (data != null ? ",\"data\":" + data : "") + "}");
    }

    private JSONObject tokenReply(JSONObject request) throws JSONException {
        String uploadId = UUID.randomUUID().toString();
        JSONArray tokenInfos = new JSONArray();
        JSONArray files = request.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String path = "/tlog/file/" + uploadId + "/" + files.getString(i);
            JSONObject token = new JSONObject().put("fileName", files.getString(i)).put("url", url() + path)
                    .put("token", UUID.randomUUID().toString());
            tokenInfos.put(token);
            tokens.put(path, new JSONObject(token.toString()).put("comment", request.opt("comment"))
                    .put("taskId", request.opt("taskId")));
        }
        return new JSONObject().put("uploadId", uploadId).put("tokenType", "Bearer").put("tokenInfos", tokenInfos);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
