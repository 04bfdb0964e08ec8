/*
 * Supplies a new two-thread fixed executor on each invocation, so repeated invocations yield
 * separate pools rather than one shared pool.
 */
package com.heytap.nearx.tap

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object FixedPoolSupplier : () -> ExecutorService {

    fun createFixedExecutor(): ExecutorService {
        return Executors.newFixedThreadPool(2)
    }

    override fun invoke(): ExecutorService {
        return createFixedExecutor()
    }
}
