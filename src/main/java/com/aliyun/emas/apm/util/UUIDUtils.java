/*
 * Generates random identifiers as 32-character lowercase hex strings from random UUIDs with
 * hyphens stripped.
 */
package com.aliyun.emas.apm.util;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class UUIDUtils {
    private UUIDUtils() {
    }

    private static final Pattern NON_ALNUM_PATTERN = Pattern.compile("[^\\p{Alnum}]");

    /**
     * create id string
     */
    public String getUUID() {
        String id = UUID.randomUUID().toString();
        // Removing non-alphanumerics drops the four hyphens, taking 36 characters to 32.
        id = NON_ALNUM_PATTERN.matcher(id).replaceAll("");
        return id.toLowerCase(Locale.ROOT);
    }

    public static final UUIDUtils INSTANCE = new UUIDUtils();
}
