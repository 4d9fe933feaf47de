/*
 * Samples the calling process's memory with Debug.getMemoryInfo on every call and flattens the
 * totals, the per-area figures and the memory stats into one JSON object.
 */
package com.aliyun.emas.apm.util;

import android.os.Debug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process's memory, in kB, as Debug.MemoryInfo gives it.
 */
public class MemInfoUtils {

    /**
     * The totals, the dalvik, native and other parts, and the memory stats under their own names
     * (for example "summary.java-heap").
     */
    public JSONObject getMemInfoJson() throws JSONException {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        // The fresh MemoryInfo is filled at call time, so each call returns a new sample rather
        // than a cached one.
        Debug.getMemoryInfo(info);
        // The totals come from getters and the dalvik, native and other figures from public
        // fields; all of them are ints.
        JSONObject json = new JSONObject()
                .put("totalPss", info.getTotalPss())
                .put("totalPrivateDirty", info.getTotalPrivateDirty())
                .put("totalSharedDirty", info.getTotalSharedDirty())
                .put("totalPrivateClean", info.getTotalPrivateClean())
                .put("totalSharedClean", info.getTotalSharedClean())
                .put("totalSwappablePss", info.getTotalSwappablePss())
                .put("dalvikPss", info.dalvikPss)
                .put("dalvikPrivateDirty", info.dalvikPrivateDirty)
                .put("dalvikSharedDirty", info.dalvikSharedDirty)
                .put("nativePss", info.nativePss)
                .put("nativePrivateDirty", info.nativePrivateDirty)
                .put("nativeSharedDirty", info.nativeSharedDirty)
                .put("otherPss", info.otherPss)
                .put("otherPrivateDirty", info.otherPrivateDirty)
                .put("otherSharedDirty", info.otherSharedDirty);
        // Stats are added last under their own keys, with string values, so a stat whose key
        // matched an earlier name would replace that entry.
        for (Map.Entry<String, String> stat : info.getMemoryStats().entrySet()) {
            json.put(stat.getKey(), stat.getValue());
        }
        return json;
    }
}
