package com.weather.pangea.time

import android.os.SystemClock
import android.view.Choreographer
import kotlin.time.Instant
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The wall-clock time at boot: [currentTime] counts from it on the monotonic elapsed-time clock. */
private val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

/** The current time; it never jumps when the wall clock is set. */
val currentTime: Instant
    get() = Instant.fromEpochMilliseconds(bootTime + SystemClock.elapsedRealtime())

/**
 * Emits the frame time, in nanoseconds, on each display refresh; collect it on a looper thread.
 */
fun systemRefreshRateTimer(): Flow<Long> = callbackFlow {
    val choreographer = Choreographer.getInstance()
    val callback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            trySend(frameTimeNanos)
            // A frame callback fires only once, so it re-posts itself to keep emitting on every
            // refresh until the flow is closed.
            choreographer.postFrameCallback(this)
        }
    }
    choreographer.postFrameCallback(callback)
    // Removing the callback on close ends the re-posting loop.
    awaitClose { choreographer.removeFrameCallback(callback) }
}
