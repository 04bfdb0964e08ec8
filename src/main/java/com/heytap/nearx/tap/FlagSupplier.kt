/*
 * Supplies a new AtomicBoolean starting at false on each invocation; no instance is reused between
 * calls.
 */
package com.heytap.nearx.tap

import java.util.concurrent.atomic.AtomicBoolean

internal object FlagSupplier : () -> AtomicBoolean {

    fun createFlag(): AtomicBoolean {
        return AtomicBoolean(false)
    }

    override fun invoke(): AtomicBoolean {
        return createFlag()
    }
}
