package com.heytap.httpdns

import android.net.Uri
import com.heytap.common.api.HttpDnsComponent
import java.util.concurrent.ConcurrentHashMap

/**
 * The HTTP DNS component; its [gslbHandler] holds the GSLB values that the cloud config gives per url.
 */
class HttpDnsCore : HttpDnsComponent {

    val gslbHandler = GslbHandler()

    class GslbHandler {
        private val values = ConcurrentHashMap<String, String>()

        /** Keeps [value], the merged GSLB value of [uri], in place of any earlier one. */
        fun update(uri: Uri, value: String) {
            values[uri.toString()] = value
        }

        /** The GSLB value kept for [url], or null. */
        fun gslbValue(url: String): String? = values[url]
    }
}
