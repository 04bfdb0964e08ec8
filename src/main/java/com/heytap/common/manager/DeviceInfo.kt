package com.heytap.common.manager

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * The device's carrier and current network, read from the system services.
 */
@Suppress("DEPRECATION") // NetworkInfo is what API 21, the minimum, offers
class DeviceInfo(private val context: Context) {

    private val activeNetwork
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo

    fun getCarrier(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName.orEmpty()

    /** The active network's type name ("WIFI", "MOBILE", ...), or "NONE". */
    fun getNetworkType(): String = activeNetwork?.typeName ?: "NONE"

    fun isConnected(): Boolean = activeNetwork?.isConnected == true
}
