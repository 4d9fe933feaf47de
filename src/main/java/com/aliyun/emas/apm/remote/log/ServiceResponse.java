/*
 * Wraps an OkHttp Response for the upload path, exposing the status code, headers keyed by
 * lower-case name and the body stream; close releases the underlying response.
 */
package com.aliyun.emas.apm.remote.log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * An HTTP response of the upload service.
 */
public class ServiceResponse {
    private final Response response;

    public ServiceResponse(Response response) {
        this.response = response;
    }

    public int getStatus() {
        return response.code();
    }

    /**
     * The header values by lower-case name.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> map = new HashMap<>();
        for (String name : response.headers().names()) {
            // Lower-casing lets callers look names up case-insensitively; a name repeated in the
            // response keeps one value, the one that header(name) returns.
            map.put(name.toLowerCase(), response.header(name));
        }
        return map;
    }

    public Response getResponse() {
        return response;
    }

    public Body getBody() {
        // With no body, the Body holds a null stream; the stream is handed on as is, without
        // buffering.
        return new Body(response.body() == null ? null : response.body().byteStream());
    }

    public void close() {
        response.close();
    }

    public static class Body {
        private final InputStream stream;

        Body(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
