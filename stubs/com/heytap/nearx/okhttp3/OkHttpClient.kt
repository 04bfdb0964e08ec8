// Stand-in for the client fork's OkHttpClient, handing calls on to okhttp.
package com.heytap.nearx.okhttp3

class OkHttpClient internal constructor(internal val delegate: okhttp3.OkHttpClient) {

    constructor() : this(okhttp3.OkHttpClient())

    fun newCall(request: Request): Call = Call(this, request)
}
