// Stand-in for the HTTP client's trace info (com.heytap.nearx.okhttp.trace): the trace cache holds
// the products' settings stores under this name.
package com.heytap.nearx.okhttp.trace

typealias TraceInfo = TraceSettingStore
