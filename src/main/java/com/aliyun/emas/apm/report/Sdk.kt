/*
 * Maps an SDK name and version to and from JSON under the keys "name" and "version".
 */
package com.aliyun.emas.apm.report

import org.json.JSONObject

internal data class Sdk(val version: String, val name: String) {
    companion object {
        fun fromJson(json: JSONObject): Sdk {
            val name = json.getString("name")
            val version = json.getString("version")
            // The constructor takes version before name, the reverse of the order the keys are
            // read.
            return Sdk(version, name)
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("version", version)
        }
    }
}
