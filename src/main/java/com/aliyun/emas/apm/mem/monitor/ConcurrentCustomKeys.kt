/*
 * Holds up to 64 trimmed, length-capped string pairs in a ConcurrentHashMap shared through this
 * object, and exports them as a JSON array of key/value objects. Array order follows map
 * iteration, not insertion.
 */
package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.logger.Logger

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConcurrentCustomKeys {
    private val customKeys = ConcurrentHashMap<String, String>()
    private var logger: Logger? = null

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    fun toJsonArray(): JSONArray {
        try {
            val jsonArray = JSONArray()
            // ConcurrentHashMap iteration tolerates concurrent updates; entries changed during the
            // loop may or may not appear.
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
        // An existing key is still updated when 64 entries are held, while a new key is logged and
        // ignored. The check uses the trimmed key, so "a " and "a" are one entry.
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
     * Trims first, then keeps at most maxLength characters; a 1500-character string becomes its
     * first 1024.
     */
    private fun truncate(value: String, maxLength: Int = 1024): String {
        val value = value.trim()
        return if (value.length > maxLength) value.substring(0, maxLength) else value
    }
}
