package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Route
import java.io.IOException

/**
 * @Description: to wrap the exceptions when tcp connection failed
 */
object ConnectExceptionMapper {

    /**
     * wrap the exception with the route's address and the connect times
     */
    fun wrapException(exception: Exception, route: Route, call: Call): IOException {

        // The original exception stays reachable as the cause.
        return IpConnectException(exception).apply {
            setLastConnectIp(route.socketAddress().address.hostAddress)
            // pass the connect related stat info to upper caller
            CallStatHelper.getTimeStat(call).let {
                setConnectTimes(it.connectStartTime, it.connectEndTime)
            }
        }
    }


}
