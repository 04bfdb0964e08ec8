// Stand-in for the client fork's EventListener: a call's connect events; each does nothing unless overridden.
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

abstract class EventListener {

    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}

    open fun secureConnectStart(call: Call) {}

    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}

    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}

    open fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {}
}
