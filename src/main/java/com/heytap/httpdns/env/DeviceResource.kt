package com.heytap.httpdns.env

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDevice
import com.heytap.common.manager.DeviceInfo
import java.util.concurrent.Executor

/** What the HTTP DNS client takes from the device: preferences, logger, device info and a worker. */
class DeviceResource(
    private val context: Context,
    private val logger: Logger,
    private val executor: Executor
) {
    private val deviceInfo = DeviceInfo(context)

    fun sharedPreferences(): SharedPreferences =
        context.getSharedPreferences("httpdns_server_host", Context.MODE_PRIVATE)

    fun logger(): Logger = logger

    fun deviceInfo(): IDevice = deviceInfo

    fun executor(): Executor = executor
}
