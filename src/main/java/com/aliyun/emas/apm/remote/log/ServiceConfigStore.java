/*
 * Reads typed values from per-key configuration entries held by a ConfigClient. The builder
 * setters forward to that client and return this store for chaining, and setLogger also keeps the
 * logger for warnings. getConfig reports each lookup to the client as a hit or a miss.
 */
package com.aliyun.emas.apm.remote.log;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;

import org.json.JSONException;

public class ServiceConfigStore extends AbstractConfigStore {

    private final ConfigClient config;
    private Logger logger;

    public ServiceConfigStore(String serviceId, String version) {
        config = new ConfigClient(serviceId, version);
    }

    @Override
    public ConfigBuilder setContext(Context context) {
        config.setContext(context);
        return this;
    }

    @Override
    public ConfigBuilder setExtraKey(String key) {
        config.setExtraKey(key);
        return this;
    }

    /**
     * Returns defValue for a missing, empty or stale entry, and for content that fails to parse.
     */
    private Object readConfig(String key, Class valueType, Object defValue, boolean bCache) {
        ConfigEntry configEntry = config.getEntry(key);
        // A do-while(false) block, so each break skips to the shared defValue return.
        do {
            // An entry is stale only when bCache is false and maxAgeMillis is positive. For
            // example, with maxAgeMillis 60000 and a timestamp 90 seconds away in either
            // direction, it is skipped. With bCache true, age is ignored.
            if (
                    configEntry == null ||
                            configEntry.content == null ||
                            (!bCache && configEntry.maxAgeMillis > 0 && Math.abs(System.currentTimeMillis() - configEntry.timestamp) >= configEntry.maxAgeMillis)
                    ) {
                break;
            }

            if (valueType == String.class || valueType == Integer.class || valueType == Long.class) {
                // Scalar types need exactly one key in the content. Zero or several keys log a
                // warning and return defValue.
                if (configEntry.content.length() != 1) {
                    if (null != logger) {
                        logger.w("service: " + key + " get " + valueType.getSimpleName() + " error. expected one " + valueType.getSimpleName() + " config, but actually " + configEntry.content.toString());
                    }
                    return defValue;
                }
                // The single key's name does not matter: its value is read as the requested type.
                String cfgKey = configEntry.content.keys().next();
                try {
                    if (valueType == String.class) {
                        return configEntry.content.getString(cfgKey);
                    } else if (valueType == Integer.class) {
                        return configEntry.content.getInt(cfgKey);
                    } else if (valueType == Long.class) {
                        return configEntry.content.getLong(cfgKey);
                    }
                } catch (JSONException e) {
                    if (null != logger) {
                        logger.w("service: " + key + "get " + valueType.getSimpleName() + "error. ", e);
                    }
                    break;
                }
                break;
            }
            try {
                // Any other type is mapped from the whole content's JSON text by fastjson.
                return JSON.parseObject(configEntry.content.toString(), valueType);
            } catch (Throwable e) {
                if (null != logger) {
                    logger.w("service: " + key + "get " + valueType.getSimpleName() + "error. ", e);
                }
                break;
            }

        } while (false);

        return defValue;
    }

    @Override
    public ConfigBuilder setKey(String key) {
        config.setKey(key);
        return this;
    }

    @Override
    public ConfigBuilder setLogger(Logger logger) {
        this.logger = logger;
        config.setLogger(logger);
        return this;
    }

    @Override
    public ConfigBuilder setReporter(Reporter reporter) {
        config.setReporter(reporter);
        return this;
    }

    @Override
    public Object getConfig(String key, Class valueType, Object defValue, boolean bCache) {
        // The first read passes null as the default, so a null result marks a miss. A miss is then
        // read a second time with the caller's defValue, so the result can differ if the entry
        // changes between the two reads.
        Object result = readConfig(key, valueType, null, bCache);
        if (null != result) {
            config.onConfigHit(key);
            return result;
        }
        config.onConfigMiss(key);
        return readConfig(key, valueType, defValue, bCache);
    }
}
