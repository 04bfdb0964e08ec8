/*
 * An IOException for HTTP/3 failures, built from a message or a wrapped cause.
 */
package com.heytap.nearx.tap

import java.io.IOException

open class Http3Exception : IOException {

  constructor(msg: String) : super(msg)

  constructor(cause: Throwable?) : super(cause)
}
