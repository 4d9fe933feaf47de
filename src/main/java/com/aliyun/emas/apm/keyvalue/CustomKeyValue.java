/*
 * Holds one string pair. The key is fixed at construction, while setValue can replace the value,
 * so the same object is updated in place.
 */
package com.aliyun.emas.apm.keyvalue;

import androidx.annotation.NonNull;

/**
 * 自定义的KeyValue，包含key和value。
 */
public class CustomKeyValue {

    /**
     * key不变
     */
    private final String key;

    /**
     * 存储的value可能变化，需要单独列出，方便变值。
     */
    private String value;

    public CustomKeyValue(@NonNull String key, @NonNull String value) {
        this.key = key;
        this.value = value;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public void setValue(@NonNull String value) {
        this.value = value;
    }
}
