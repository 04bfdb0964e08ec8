package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where work runs: [io] is a shared pool of daemon threads for storage and network work.
 */
class Scheduler private constructor(private val executor: Executor) {

    fun execute(action: () -> Unit) = executor.execute(action)

    companion object {
        private val IO = Scheduler(Executors.newCachedThreadPool { Thread(it, "cloudconfig-io").apply { isDaemon = true } })

        @JvmStatic
        fun io(): Scheduler = IO
    }
}
