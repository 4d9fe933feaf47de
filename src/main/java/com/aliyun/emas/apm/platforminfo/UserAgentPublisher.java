package com.aliyun.emas.apm.platforminfo;

import androidx.annotation.Nullable;

import org.json.JSONArray;

/**
 * Names the SDK's libraries and their versions.
 */
public interface UserAgentPublisher {
    String getUserAgent();

    /**
     * Each entry is {"name", "version"}; null when there are none.
     */
    @Nullable
    JSONArray getLibraryVersions();
}
