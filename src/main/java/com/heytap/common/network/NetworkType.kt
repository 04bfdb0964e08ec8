package com.heytap.common.network

/**
 * The network a request or socket is meant for; DEFAULT leaves the choice to the system.
 */
enum class NetworkType {
    DEFAULT,
    WIFI,
    CELLULAR,
    SUB_WIFI
}
