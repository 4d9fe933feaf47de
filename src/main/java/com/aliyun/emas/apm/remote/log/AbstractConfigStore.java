package com.aliyun.emas.apm.remote.log;

/**
 * A config store: values by key, converted to the type asked for.
 */
public abstract class AbstractConfigStore implements ConfigBuilder {
    /**
     * The value of the key as valueType, or defValue; bCache accepts an expired cached value.
     */
    public abstract Object getConfig(String key, Class valueType, Object defValue, boolean bCache);
}
