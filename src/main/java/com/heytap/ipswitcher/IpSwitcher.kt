package com.heytap.ipswitcher

/**
 * Switches a host's connections between its addresses, as its host config tells.
 */
class IpSwitcher {

    /** The per-host strategy and the per-ip scores that the switch follows. */
    interface HostConfig {

        /** The strategy name of [host], "default" when it has none; [enableSync] asks for fresh config. */
        fun getStrategy(host: String, enableSync: Boolean): String

        fun getScore(ip: String): Int

        /** Lowers the score of [ip] after a failure. */
        fun penalize(ip: String)
    }
}
