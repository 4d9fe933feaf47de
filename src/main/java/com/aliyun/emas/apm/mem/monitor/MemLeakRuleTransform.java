/*
 * Builds an AnalysisConfig from a JSON rule. SettingsParser.readRule fills the base rule part
 * first. Then each memory field is read with a fallback, so a missing or null rule still yields a
 * complete config.
 */
package com.aliyun.emas.apm.mem.monitor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingsParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the mem_leak rule, {"enable", "sampleRate", "maxMemUsage" (0.8 when missing),
 * "heapRatio", "heapGrowth", "foregroundRatio", "startupRatio", "largeObjectSize"}, into an
 * AnalysisConfig.
 */
public class MemLeakRuleTransform implements EventRuleTransform {
    @NonNull
    @Override
    public EventRule transformRule(@Nullable JSONObject object) throws JSONException {
        AnalysisConfig config = new AnalysisConfig();
        // A null rule becomes an empty object, so every field takes its fallback: maxMemUsage 0.8,
        // the four ratio thresholds 0, and largeObjectSize 0.
        JSONObject rule = object != null ? object : new JSONObject();
        SettingsParser.readRule(config, rule);
        config.maxMemUsage = (float) rule.optDouble("maxMemUsage", 0.8);
        config.heapRatio = (float) rule.optDouble("heapRatio", 0);
        config.heapGrowth = (float) rule.optDouble("heapGrowth", 0);
        config.foregroundRatio = (float) rule.optDouble("foregroundRatio", 0);
        config.startupRatio = (float) rule.optDouble("startupRatio", 0);
        // optInt without a fallback yields 0 when the key is missing or not numeric.
        config.largeObjectSize = rule.optInt("largeObjectSize");
        return config;
    }
}
