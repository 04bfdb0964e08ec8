package com.heytap.nearx.cloudconfig.observable

/**
 * A stream of values: a subscriber gets the current value at once and each later one, on the
 * thread that emits it, or through the scheduler given to [observeOn].
 */
class Observable<T> internal constructor(private val source: ((T) -> Unit) -> Unit) {

    fun observeOn(scheduler: Scheduler): Observable<T> =
            Observable { emit -> source { value -> scheduler.execute { emit(value) } } }

    fun subscribe(action: (T) -> Unit) = source(action)
}
