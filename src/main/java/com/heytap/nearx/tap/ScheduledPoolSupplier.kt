/*
 * Supplies a new two-thread scheduled executor on each invocation, so repeated invocations create
 * separate pools instead of sharing one.
 */
package com.heytap.nearx.tap

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object ScheduledPoolSupplier : () -> ScheduledExecutorService {

    fun createExecutor(): ScheduledExecutorService {
        return Executors.newScheduledThreadPool(2)
    }

    override fun invoke(): ScheduledExecutorService {
        return createExecutor()
    }
}
