package com.heytap.common.iinterface

interface IDevice {
    /** The mobile carrier's name, or null when unknown. */
    fun carrierName(): String?

    fun deviceId(): String
}
