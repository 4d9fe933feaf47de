/*
 * Converts device details to and from org.json objects. fromJson needs all fourteen keys present
 * and turns them into a DeviceInfo. toJson writes the same fields back and adds a fixed "os" key.
 * The "os" key is never read back, so a JSON round trip gains that one key.
 */
package com.aliyun.emas.apm.report

import org.json.JSONObject

internal data class DeviceInfo(
        val brand: String,
        val model: String,
        val version: String,
        val language: String, // 系统语言
        val resolution: String,
        val arch: Int,
        val cores: Int,
        val ram: Long,
        val diskSpace: Long,
        val simulator: Boolean,
        val state: Int,
        val manufacturer: String,
        val modelClass: String,
        val jailbroken: Boolean) {

    companion object{
        /**
         * Every key is required: the getString, getInt, getLong and getBoolean calls throw
         * JSONException when a key is missing or can't be converted, so one absent field fails the
         * whole parse.
         */
        fun fromJson(json: JSONObject): DeviceInfo {
            val brand = json.getString("brand")
            val model = json.getString("model")
            val version = json.getString("version")
            val language = json.getString("language")
            val resolution = json.getString("resolution")
            val arch = json.getInt("arch")
            val cores = json.getInt("cores")
            val ram = json.getLong("ram")
            val diskSpace = json.getLong("diskSpace")
            val simulator = json.getBoolean("simulator")
            val state = json.getInt("state")
            val manufacturer = json.getString("manufacturer")
            val modelClass = json.getString("modelClass")
            val jailbroken = json.getBoolean("jailbroken")
            // Arguments are positional and must follow the constructor order; swapping two of the
            // same type, such as arch and cores, would still compile and silently mix the values.
            return DeviceInfo(brand,model, version, language, resolution,
                    arch, cores, ram,
                    diskSpace, simulator, state,
                    manufacturer, modelClass, jailbroken)
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("brand", brand)
            put("model", model)
            // "os" is a constant rather than a property, so every serialized device reports
            // Android regardless of input.
            put("os", "Android")
            put("version", version)
            put("language", language)
            put("resolution", resolution)
            put("arch", arch)
            put("cores", cores)
            put("ram", ram)
            put("diskSpace", diskSpace)
            put("simulator", simulator)
            put("state", state)
            put("manufacturer", manufacturer)
            put("modelClass", modelClass)
            put("jailbroken", jailbroken)
        }
    }
}
