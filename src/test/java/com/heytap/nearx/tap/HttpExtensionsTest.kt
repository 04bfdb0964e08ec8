/*
 * Exercises three helpers, each on its own inputs and without any network: TraceCache.obtainTrace,
 * the conversion of a map to headers and back, and reading an AttachInfo out of a request's tags.
 */
package com.heytap.nearx.tap

import com.heytap.common.bean.AttachInfo
import com.heytap.nearx.okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class HttpExtensionsTest {

    @Test
    fun traceCacheKeepsOneStorePerProductAndRefusesABlankOne() {
        val store = TraceCache.obtainTrace("product-a", null)
        // The same product key gives back the identical store object, and a different key gives a
        // new one.
        assertSame(store, TraceCache.obtainTrace("product-a", null))
        assertNotSame(store, TraceCache.obtainTrace("product-b", null))
        // A key made only of whitespace counts as blank and throws IllegalArgumentException.
        val error = runCatching { TraceCache.obtainTrace(" ", null) }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class.java, error?.javaClass)
    }

    @Test
    fun headersConvertToAMapAndBack() {
        val map = mapOf("Host" to "example.com", "X-Trace" to "1")
        assertEquals(map, map.toHeaders().toMap())
    }

    @Test
    fun requestGivesBackItsAttachInfo() {
        val info = AttachInfo()
        val builder = Request.Builder().url("https://example.com/")
        // Without an AttachInfo tag the lookup yields null; with one, the very instance that was
        // tagged comes back.
        assertNull(builder.build().getAttachInfo())
        assertSame(info, builder.tag(AttachInfo::class.java, info).build().getAttachInfo())
    }
}
