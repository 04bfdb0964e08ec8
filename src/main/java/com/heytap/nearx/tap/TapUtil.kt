/*
 * Shares the UTF-8 charset, exposed to Java as a static field.
 */
package com.heytap.nearx.tap

import java.nio.charset.Charset

object TapUtil {

    @JvmField
    val UTF_8: Charset = Charsets.UTF_8
}
