/*
 * Mutable holder filled in while an upload response is parsed; of its fields, only the status can
 * be read back, and applyTokens logs it.
 */
package com.aliyun.emas.apm.remote.log;

/**
 * What an upload's response says: its status, request id, headers and checksums.
 */
public class ResponseResult {
    private int status;
    private String requestId;
    private HeaderMap headers;
    private long checksum;
    private long crc64;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setHeaders(HeaderMap headers) {
        this.headers = headers;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public void setCrc64(long crc64) {
        this.crc64 = crc64;
    }
}
