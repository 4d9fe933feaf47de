package com.aliyun.emas.apm;

import com.aliyun.emas.apm.util.HmacUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Stand-in for the APM upload gateway, on 127.0.0.1. It checks each upload's signature (HMAC of
 * app key and body MD5, keyed with the app's secret) and its gzip JSON body, keeps the accepted
 * ones, and answers device/setting/sample with the settings it is given. A bad signature gets 403.
 */
public class GatewayStandIn {
    public record Upload(String path, JSONObject body) {
    }

    public final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();
    public volatile String appSecret;
    public volatile JSONObject settings = new JSONObject();
    private final String appKey;
    private final HttpServer server;

    public GatewayStandIn(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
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
        answer(exchange, 200, "{\"success\":true" + (askSettings ? ",\"data\":" + settings : "") + "}");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
