package com.weather.pangea.transition

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Moves a value from [startRawValue] through [keyFrames], handing it to [updateOperation] about
 * sixty times a second on the main thread. [easingFunction] maps the linear progress within a key
 * frame (0 to 1) to the eased one. When looping, a reversible transition plays back and forth, any other starts over; either
 * way each pass hands out its final value before the next begins.
 */
class DoubleTransition(
    private val startRawValue: Double,
    private val keyFrames: List<KeyFrame>,
    private val isReversible: Boolean,
    private val easingFunction: ((Double) -> Double)? = null,
    private val updateOperation: (Double) -> Unit,
) : Transition {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The length in whole milliseconds, so sub-millisecond parts of key frames are dropped.
     */
    private val length = keyFrames.sumOf { it.timeSpan.inWholeMilliseconds }
    private var elapsed = 0L
    private var backwards = false
    private var lastFrame = 0L

    override var isPlaying = false
        private set
    override var loopingEnabled = false

    override fun start() {
        elapsed = 0
        backwards = false
        resume()
    }

    override fun stop() {
        isPlaying = false
        // Removes the pending runnable, so no frame runs after stopping.
        handler.removeCallbacks(frame)
    }

    override fun resume() {
        // This guard stops a second resume from scheduling a second runnable.
        if (isPlaying) return
        isPlaying = true
        // Resetting this keeps the paused time from counting as elapsed.
        lastFrame = SystemClock.uptimeMillis()
        schedule()
    }

    private fun schedule() = handler.postDelayed(frame, FRAME_MILLIS)

    private val frame: Runnable = Runnable {
        val now = SystemClock.uptimeMillis()
        elapsed += now - lastFrame
        lastFrame = now
        // Capped at length, so the last value of a pass is exactly the end (or the start when
        // running backwards).
        val position = elapsed.coerceAtMost(length)
        updateOperation(valueAt(if (backwards) length - position else position))
        if (elapsed >= length) {
            if (!loopingEnabled) {
                isPlaying = false
                return@Runnable
            }
            // Carries the overshoot into the next pass to keep loop timing steady. For example, a
            // length of 1000 with elapsed at 1010 leaves 10.
            elapsed -= length
            if (isReversible) backwards = !backwards
        }
        schedule()
    }

    private fun valueAt(time: Long): Double {
        var from = startRawValue
        var rest = time
        for (keyFrame in keyFrames) {
            val span = keyFrame.timeSpan.inWholeMilliseconds
            // A zero-length key frame never matches here, so it is skipped without dividing by
            // zero.
            if (rest < span) {
                val progress = rest.toDouble() / span
                return from + (keyFrame.rawValue - from) * (easingFunction?.invoke(progress) ?: progress)
            }
            rest -= span
            from = keyFrame.rawValue
        }
        // At or past the end, the value is that of the last key frame. With no key frames, it is
        // startRawValue.
        return from
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}
