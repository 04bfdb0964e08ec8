// Stand-in for the HTTP client fork's Address (com.heytap.nearx.okhttp3): only the members its callers use.
package com.heytap.nearx.okhttp3

import com.heytap.common.network.NetworkType

class Address {
    /** The network this address's connections are bound to; DEFAULT lets the system choose. */
    var network: NetworkType = NetworkType.DEFAULT
}
