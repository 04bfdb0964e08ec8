/*
 * Feeds cloud-configured gslb values into the HttpDns component of a HeyCenter. subscribe
 * registers at most once per instance on the GslbConfigProvider stream. Each emitted list passes
 * through filterValid and then mergeEntries. Each resulting entry is handed, as a parsed Uri plus
 * its value string, to the gslbHandler of the HttpDnsCore.
 */
package com.heytap.nearx.tap

import android.net.Uri
import com.heytap.common.api.HttpDnsComponent
import com.heytap.httpdns.HttpDnsCore
import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.CopyOnWriteArrayList

class GslbManager {

    /**
     * Checked before and inside the lock, so only the first subscribe call registers a listener.
     */
    @Volatile
    private var inited = false

    // Joins the gslb values of entries that share a url, separated by ";".
    fun mergeEntries(list: List<GslbEntity>): List<GslbEntity> {
        val result = CopyOnWriteArrayList<GslbEntity>()
        list.forEach { item ->
            if (result.size == 0) {
                result.add(item)
            } else {
                var merged = false
                result.forEach {
                    if (item.url == it.url) {
                        // This changes the entity already held in result, which is the caller's
                        // own object, so input entries are modified too; e.g.
                        // (a,"1"),(b,"2"),(a,"3") yields (a,"1;3"),(b,"2").
                        it.gslbValue += (";" + item.gslbValue)
                        merged = true
                    }
                }
                if (!merged) {
                    result.add(item)
                }
            }
        }
        return result
    }

    internal fun subscribe(
        cloudConfigCtrl: ConfigRegistry,
        heyCenter: HeyCenter
    ) {
        if (!inited) {
            synchronized(this) {
                if (!inited) {
                    inited = true
                } else {
                    // This return leaves subscribe itself, so a caller that finds the flag already
                    // set never adds a second subscription.
                    return
                }
            }
            // Subscribed outside the lock; every later emission re-applies the full list.
            cloudConfigCtrl.create(
                GslbConfigProvider::class.java
            ).config.subscribe {
                applyToHttpDns(it, heyCenter)
            }
        }
    }

    internal fun applyToHttpDns(list: List<GslbEntity>, heyCenter: HeyCenter) {
        mergeEntries(filterValid(list)).forEach {
            // Looked up for each entry; if no HttpDns component is registered, the update is
            // skipped.
            val httpDns = heyCenter.getComponent(HttpDnsComponent::class.java) as HttpDnsCore?
            httpDns?.gslbHandler?.update(Uri.parse(it.url), it.gslbValue)
        }
    }

    // Keeps only entries whose value is made of numbers separated by ";" and ",".
    internal fun filterValid(list: List<GslbEntity>): List<GslbEntity> {
        val result = ArrayList<GslbEntity>()
        list.forEach {
            try {
                // Any failing piece drops the whole entry: "1,2;3" is kept, while "1;x", "1;" and
                // an empty value are dropped because toLong throws on non-numbers and empty
                // strings.
                val array = it.gslbValue.split(";")
                array.forEach { item ->
                    val itemArray = item.split(",")
                    itemArray.forEach { v ->
                        v.toLong()
                    }
                }
                result.add(it)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return result
    }
}
