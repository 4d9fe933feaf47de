/*
 * Persists the last settings JSON in one file in the app's private files directory: save
 * overwrites it, and load reads it back or gives null.
 */
package com.aliyun.emas.apm.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import com.aliyun.emas.apm.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The last fetched settings, kept in a private file.
 */
public class SettingsCache {
    private final File file;
    private final Logger logger;

    public SettingsCache(Context context, Logger logger) {
        // The file name is fixed, so every SettingsCache of the app reads and writes the same
        // file.
        this.file = new File(context.getFilesDir(), "emas-apm-settings.json");
        this.logger = logger;
    }

    /**
     * Null when nothing is cached or the file cannot be read.
     */
    @Nullable
    public JSONObject load() {
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.w("settings cache read error.", e);
            return null;
        }
    }

    public void save(JSONObject settings) throws IOException {
        // The existing content is replaced; an IOException goes to the caller.
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
    }
}
