/*
 * Caches each named config of one service in that service's own preferences file and refreshes it
 * through the Reporter. setContext must run before the cache can be used: until then getEntry
 * returns null and onConfigMiss returns at once. The key and extra key should be set first,
 * because both go into the cache key and the fetch payload.
 */
package com.aliyun.emas.apm.remote.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service's config, fetched by name from the gateway (path "serviceId/name", reply data
 * {"content": {...}, "maxAge": ms}) and cached in the context's preferences under the key and
 * extra key.
 */
public class ConfigClient {
    private final String serviceId;
    private final String version;
    private SharedPreferences preferences;
    private String key;
    private String extraKey;
    private Logger logger;
    private Reporter reporter;

    public ConfigClient(String serviceId, String version) {
        this.serviceId = serviceId;
        this.version = version;
    }

    public void setContext(Context context) {
        // One preferences file per service id keeps services apart, and the key and extra key keep
        // entries apart within that file.
        preferences = context.getSharedPreferences("emas-apm-config-" + serviceId, Context.MODE_PRIVATE);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExtraKey(String extraKey) {
        this.extraKey = extraKey;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    private String cacheKey(String name) {
        // Unset parts appear as the text "null": key "a", no extra key and name "x" give
        // "a/null/x".
        return key + "/" + extraKey + "/" + name;
    }

    /**
     * The cached entry, null when there is none.
     */
    public ConfigEntry getEntry(String name) {
        String saved = preferences == null ? null : preferences.getString(cacheKey(name), null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            ConfigEntry entry = new ConfigEntry();
            entry.content = json.optJSONObject("content");
            entry.maxAgeMillis = json.optLong("maxAge");
            // The timestamp is required, so an entry saved without one, or unparsable text, reads
            // as no entry. Content and maxAge fall back to null and 0.
            entry.timestamp = json.getLong("timestamp");
            return entry;
        } catch (JSONException e) {
            return null;
        }
    }

    public void onConfigHit(String name) {
        if (logger != null) {
            logger.d("service: " + serviceId + "/" + name + " hit the cache");
        }
    }

    /**
     * Fetches the config and caches it, stamped with the time it came.
     */
    public void onConfigMiss(String name) {
        if (reporter == null || preferences == null) {
            return;
        }
        String path = serviceId + "/" + name;
        try {
            JSONObject payload = new JSONObject().put("version", version).put("key", key).put("extraKey", extraKey);
            // A synchronous call, so the calling thread waits for the gateway's reply.
            ReportData reply = reporter.reportSync(new ReportData(path, System.currentTimeMillis(), null, payload,
                    new Sdk(version, serviceId), null, 1f, null, null, null, path, true, null));
            // A failed call, an empty response or a reply without a "data" object leaves the
            // cached entry as it was.
            JSONObject data = !reply.getSuccess() || TextUtils.isEmpty(reply.getResponse()) ? null
                    : new JSONObject(reply.getResponse()).optJSONObject("data");
            if (data != null) {
                // Stamped with the arrival time, because getEntry rejects an entry that has no
                // timestamp.
                data.put("timestamp", System.currentTimeMillis());
                preferences.edit().putString(cacheKey(name), data.toString()).apply();
            }
        } catch (JSONException e) {
            // Malformed reply JSON is logged as a warning, and the cache is left unchanged.
            if (logger != null) {
                logger.w("service: " + path + " fetch error.", e);
            }
        }
    }
}
