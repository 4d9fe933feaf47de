/*
 * Describes one report to send through its constructor fields.
 */
package com.aliyun.emas.apm.report

import org.json.JSONObject
import java.io.File

internal data class ReportData(
        val eventId: String,
        val eventTime: Long,
        val launchTime: Long? = null,
        val payload: JSONObject,
        val sdk: Sdk,
        val appInfo: AppInfo? = null,
        val sampleRate: Float,
        var sessionId: String?,
        var file: File? = null,
        val deviceInfo: DeviceInfo? = null,
        var path: String? = null,
        val needResponse: Boolean = false,
        val user: JSONObject? = null
) {
    /**
     * success, errorMsg and response are declared in the body, so the data-class equals, hashCode,
     * copy and toString ignore them and copy() resets them.
     */
    var success: Boolean = false
    var errorMsg: String? = null
    var response: String? = null
}
