// Stand-in for the HTTP client's trace settings store (com.heytap.nearx.okhttp.trace): one per product.
package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger

class TraceSettingStore(logger: Logger?) {
    init {
        logger?.log("TraceSettingStore", "trace settings store created")
    }
}
