package com.aliyun.emas.apm.report

import org.json.JSONObject

internal data class AppInfo(val name: String, val version: String, val build: Int, val channel: String?) {
    companion object {
        /**
         * name, version and build are required, and getString or getInt throw JSONException when
         * one is missing; a missing channel stays null.
         */
        fun fromJson(json: JSONObject): AppInfo {
            val name = json.getString("name")
            val version = json.getString("version")
            val build = json.getInt("build")
            val channel = if (json.has("channel")) json.getString("channel") else null
            return AppInfo(name, version, build, channel)
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("version", version)
            put("build", build)
            if (channel != null) {
                put("channel", channel)
            }
        }
    }
}
