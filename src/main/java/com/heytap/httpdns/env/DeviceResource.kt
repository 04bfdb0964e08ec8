package com.heytap.httpdns.env

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDevice
import java.util.concurrent.Executor

/** What the HTTP DNS client takes from the device: preferences, logger, device info and a worker. */
class DeviceResource(
    private val context: Context,
    private val logger: Logger,
    private val executor: Executor
) {
    private val deviceInfo = object : IDevice {
        override fun carrierName(): String? =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

        override fun deviceId(): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    fun sharedPreferences(): SharedPreferences =
        context.getSharedPreferences("httpdns_server_host", Context.MODE_PRIVATE)

    fun logger(): Logger = logger

    fun deviceInfo(): IDevice = deviceInfo

    fun executor(): Executor = executor
}
