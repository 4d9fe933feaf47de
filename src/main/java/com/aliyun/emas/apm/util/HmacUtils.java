/*
 * Computes MD5 and HMAC-SHA256 digests and renders them as lowercase hex through toHex; a missing
 * algorithm surfaces as an unchecked IllegalStateException.
 */
package com.aliyun.emas.apm.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for signing uploads, as lowercase hex.
 */
public final class HmacUtils {
    private HmacUtils() {
    }

    public static String getMD5String(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HMAC-SHA256 of the UTF-8 data, keyed with the UTF-8 key.
     */
    public static String getHmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        // Each byte becomes two hex characters: MD5's 16 bytes give 32 characters, and
        // HMAC-SHA256's 32 bytes give 64.
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf undoes sign extension: byte -1 (0xff) gives "ff", and 0x0a keeps
            // its leading zero as "0a".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
