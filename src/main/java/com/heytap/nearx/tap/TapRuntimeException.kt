/*
 * An unchecked exception carrying either a message or a wrapped cause.
 */
package com.heytap.nearx.tap

open class TapRuntimeException : RuntimeException {

  constructor(msg: String) : super(msg)

  constructor(cause: Throwable) : super(cause)
}
