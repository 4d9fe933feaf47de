/*
 * Provides the same 64-entry store with trimmed, 1024-character-capped keys and values as
 * ConcurrentCustomKeys, but backed by a LinkedHashMap with no locking of its own. The exported
 * JSON array follows insertion order, and updating a key keeps its place.
 */
package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.logger.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CustomKeys {
    private val customKeys: MutableMap<String, String> = LinkedHashMap()
    private var logger: Logger? = null

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    fun toJsonArray(): JSONArray {
        try {
            val jsonArray = JSONArray()
            for ((key, value) in customKeys) {
                val keyAndValue = JSONObject()
                keyAndValue.put("key", key)
                keyAndValue.put("value", value)
                jsonArray.put(keyAndValue)
            }
            return jsonArray
        } catch (jsonException: JSONException) {
            return JSONArray()
        }
    }

    fun setCustomKey(key: String, value: String) {
        val sanitizedKey = truncate(key)
        // When full, only already present trimmed keys are updated; any other new key is logged
        // with its untrimmed form and dropped.
        if (customKeys.size < 64 || customKeys.containsKey(sanitizedKey)) {
            customKeys[sanitizedKey] = truncate(value)
        } else {
            logger?.d(
                "Ignored entry \"" + key +
                        "\" when adding custom keys. Maximum allowable: 64"
            )
        }
    }

    /**
     * 删掉所有key
     */
    fun clearCustomKeys() {
        customKeys.clear()
    }

    /**
     * Trim comes before the length cut, so surrounding spaces never count toward the
     * 1024-character limit.
     */
    private fun truncate(value: String, maxLength: Int = 1024): String {
        val value = value.trim()
        return if (value.length > maxLength) value.substring(0, maxLength) else value
    }
}
