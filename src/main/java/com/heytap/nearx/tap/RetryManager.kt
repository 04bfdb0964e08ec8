/*
 * Keeps the latest cloud-configured retry list and answers how many retries a host gets. subscribe
 * registers at most once per instance, and each emission replaces the whole list.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.ConfigRegistry

class RetryManager {

    @Volatile
    private var inited = false

    private var retries: List<RetryEntity>? = null

    fun retryCountFor(host: String): Int {
        // Only an exact retryUrl match counts, and the first match decides. The count is clamped
        // to 0..2, so "5" gives 2 and "-1" gives 0. An unparsable value gives 1, and no match or
        // no config yet gives 0.
        retries?.forEach {
            if (it.retryUrl == host) {
                try {
                    val count = it.retryCount.toInt()
                    return if (count < 0) {
                        0
                    } else if (count > 2) {
                        2
                    } else {
                        count
                    }
                } catch (e: Exception) {
                    return 1
                }
            }
        }
        return 0
    }

    internal fun subscribe(
        cloudConfigCtrl: ConfigRegistry
    ) {
        if (!inited) {
            synchronized(this) {
                if (!inited) {
                    inited = true
                } else {
                    // This returns from subscribe, so only the first caller registers.
                    return
                }
            }
            cloudConfigCtrl.create(
                RetryConfigProvider::class.java
            ).config.subscribe {
                retries = it
            }
        }
    }
}
