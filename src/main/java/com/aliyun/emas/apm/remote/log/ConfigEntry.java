package com.aliyun.emas.apm.remote.log;

import org.json.JSONObject;

/**
 * One cached config value: its content, when it was fetched and how long it holds (0: always).
 */
public class ConfigEntry {
    public JSONObject content;
    public long maxAgeMillis;
    public long timestamp;
}
