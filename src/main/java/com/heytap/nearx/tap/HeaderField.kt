package com.heytap.nearx.tap

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

/**
 * One HTTP/3 header; pseudo-header names start with ':'.
 */
class HeaderField(val name: ByteString, val value: ByteString) {

    constructor(name: String, value: String) : this(name.encodeUtf8(), value.encodeUtf8())
}
