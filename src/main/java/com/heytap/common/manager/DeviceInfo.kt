package com.heytap.common.manager

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.heytap.common.iinterface.IDevice

/**
 * The device's carrier and current network, read from the system services.
 */
@Suppress("DEPRECATION") // NetworkInfo is what API 21, the minimum, offers
class DeviceInfo(private val context: Context) : IDevice {

    private val activeNetwork
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo

    fun getCarrier(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName.orEmpty()

    /** The active network's type name ("WIFI", "MOBILE", ...), or "NONE". */
    fun getNetworkType(): String = activeNetwork?.typeName ?: "NONE"

    fun isConnected(): Boolean = activeNetwork?.isConnected == true

    override fun carrierName(): String = getCarrier()

    override fun deviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
