package com.heytap.common.util

/**
 * Text helpers for values taken from urls and protocols before they go into a stat event.
 */
object UrlUtils {

    /**
     * Drops control characters (line breaks, tabs) so a value stays on one line of the event.
     */
    fun sanitize(value: String): String = value.filterNot { it.isISOControl() }.trim()
}
