package com.weather.pangea.time

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** A wait that ends [duration] after its creation, or earlier through [complete] or [cancel]. */
internal class TimeoutCompletable(val duration: TimeSpan) {
    /**
     * The end is fixed at creation, so time before await counts against the wait. If the end has
     * already passed, await returns true at once.
     */
    private val end = currentTime + duration
    /**
     * Only the first complete or cancel counts; later calls change nothing.
     */
    private val result = CompletableDeferred<Boolean>()

    /** Ends the wait early; [await] returns `false`. */
    fun cancel() = result.complete(false)

    /** Ends the wait early; [await] returns `true`. */
    fun complete() = result.complete(true)

    /** Waits for the end; `true` when the time ran out or [complete] was called. */
    suspend fun await(): Boolean = withTimeoutOrNull(end - currentTime) { result.await() } ?: true
}
