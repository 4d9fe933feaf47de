/*
 * Base for turning a ServiceResponse into a ResponseResult. parse fills in the request id, status,
 * headers and checksums, and then lets the subclass finish the result in processResult. The
 * response is closed afterwards unless needsClose is overridden to return false.
 */
package com.aliyun.emas.apm.remote.log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.CheckedInputStream;

public abstract class ResponseHandler implements ResponseProcessor {

    /**
     * Any exception from close is ignored, so a close failure cannot hide the result or the
     * original error.
     */
    public static void closeQuietly(ServiceResponse response) {
        try {
            response.close();
        } catch (Exception e) {
        }
    }

    private HeaderMap toHeaderMap(okhttp3.Response response) {
        HeaderMap headerMap = new HeaderMap();
        okhttp3.Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            headerMap.put(headers.name(i), headers.value(i));
        }
        return headerMap;
    }

    @Override
    public ResponseResult parse(ServiceResponse response) throws IOException {
        ResponseResult result = null;
        try {
            result = this.createResult();
            // If createResult returns null, parse returns null, and the response is still closed
            // in finally.
            if (result != null) {
                result.setRequestId(response.getHeaderMap().get("x-oss-request-id"));
                result.setStatus(response.getStatus());
                result.setHeaders(toHeaderMap(response.getResponse()));
                applyChecksums(result, response);
                result = processResult(response, result);
            }
        } catch (Exception e) {
            // Every failure, including a checked or unchecked one from the subclass, reaches the
            // caller as an IOException with the same message and cause.
            IOException ioException = new IOException(e.getMessage(), e);
            e.printStackTrace();
            ExceptionLogger.log(e);
            throw ioException;
        } finally {
            if (needsClose()) {
                closeQuietly(response);
            }
        }
        return result;
    }

    public boolean needsClose() {
        return true;
    }

    public abstract ResponseResult createResult();

    public abstract ResponseResult processResult(ServiceResponse response, ResponseResult result);

    public void applyChecksums(ResponseResult result, ServiceResponse response) {
        InputStream inputStream = response.getBody().getStream();
        // A body checksum is recorded only when the body stream is a CheckedInputStream.
        if (inputStream != null && inputStream instanceof CheckedInputStream) {
            result.setChecksum(((CheckedInputStream) inputStream).getChecksum().getValue());
        }

        String crc64 = response.getHeaderMap().get("x-oss-hash-crc64ecma");
        if (crc64 != null) {
            // The header is parsed as a decimal integer, and longValue keeps its low 64 bits, so
            // "18446744073709551615" becomes -1. Text that is not a number throws
            // NumberFormatException, which parse wraps as an IOException.
            BigInteger bi = new BigInteger(crc64);
            result.setCrc64(bi.longValue());
        }
    }
}
