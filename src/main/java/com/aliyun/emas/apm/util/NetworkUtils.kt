package com.aliyun.emas.apm.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * The carrier and the kind of network a report is sent over; "" where it cannot be read.
 */
object NetworkUtils {

    fun getCarrier(context: Context): String {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephony.networkOperatorName.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * "wifi", the mobile network's subtype (such as "LTE"), another type's name, or "none" when
     * not connected.
     */
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String {
        return try {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivity.activeNetworkInfo
            when {
                info == null || !info.isConnected -> "none"
                info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
                info.type == ConnectivityManager.TYPE_MOBILE -> info.subtypeName.orEmpty()
                else -> info.typeName.orEmpty()
            }
        } catch (e: Exception) {
            ""
        }
    }
}
