package com.aliyun.emas.apm.remote.log;

/**
 * The upload token of one file: where it goes and the token that lets it in.
 */
public class TokenInfo {
    public String fileName;
    public String url;
    public String token;
}
