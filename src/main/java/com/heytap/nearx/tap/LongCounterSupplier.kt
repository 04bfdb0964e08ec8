/*
 * Supplies a new AtomicLong starting at zero on each invocation; no instance is reused between
 * calls.
 */
package com.heytap.nearx.tap

import java.util.concurrent.atomic.AtomicLong

internal object LongCounterSupplier : () -> AtomicLong {

    fun createCounter(): AtomicLong {
        return AtomicLong(0)
    }

    override fun invoke(): AtomicLong {
        return createCounter()
    }
}
