/*
 * One config row: a url and its mutable gslb value, both defaulting empty.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

data class GslbEntity(
    @FieldIndex(index = 1) val url: String = "",
    @FieldIndex(index = 2) var gslbValue: String = ""
)
