/*
 * One config row: a url to match and its retry count as text.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

data class RetryEntity(
    @FieldIndex(index = 1) val retryUrl: String = "",
    @FieldIndex(index = 2) val retryCount: String = ""
)
