// Stand-in for the client fork's TapDns, the resolver that is told how each connect to a route went.
package com.heytap.okhttp.dns

import android.util.Log
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.Route

open class TapDns : Dns {

    open fun onConnectResult(route: Route, success: Boolean) {
        Log.d("TapDns", "connect to ${route.socketAddress()} ${if (success) "succeeded" else "failed"}")
    }
}
