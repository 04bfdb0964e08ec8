package com.heytap.nearx.tap

/**
 * The stage a call is in, as a failure record names it.
 */
enum class CallStage(private val label: String) {
    UNKNWON("unknown"),
    NDS("dns"),
    SOKCET_CONNECT("socket_connect"),
    TLS_CONNECT("tls_connect"),
    WRITE_HEADER("write_header"),
    WRITE_BODY("write_body"),
    READ_HEADER("read_header"),
    READ_BODY("read_body");

    fun label(): String = label
}
