package com.heytap.nearx.tap

import com.heytap.common.manager.DeviceInfo
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * Gives the stat events the device's carrier and network, read through the stat helper's context.
 */
class DeviceInfoProvider(private val statHelper: HttpStatHelper) : () -> DeviceInfo? {

    override fun invoke(): DeviceInfo? = DeviceInfo(statHelper.getContext())
}
