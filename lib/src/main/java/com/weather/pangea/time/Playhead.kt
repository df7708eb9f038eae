package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource

/**
 * The position in an animation of [length] frames: a frame from 1 to [length] plus a tween
 * fraction towards the next one; it starts at [tween].
 */
class Playhead(length: Int, tween: Double) {
    private val frameChangedSource = createEventSource<Int>()
    private val lengthChangedSource = createEventSource<Int>()
    private val frameTweenedSource = createEventSource<Double>()

    /** Emits the new frame when [frame] changes. */
    val frameChanged: EventSource<Int>
        get() = frameChangedSource

    /** Emits the new length when [length] changes. */
    val lengthChanged: EventSource<Int>
        get() = lengthChangedSource

    /** Emits the new position (frame plus fraction) when it changes. */
    val frameTweened: EventSource<Double>
        get() = frameTweenedSource

    /** The number of frames; the position is kept within it. */
    var length = length
        set(value) {
            if (field != value) {
                field = value
                // Re-clamps the position to the new length. A shorter length can move the playhead
                // back, and its frame events fire before lengthChanged.
                tween(position)
                lengthChangedSource.trigger(value)
            }
        }

    /**
     * Declared after [length] so that clamp sees the real length; declared earlier, it would read
     * 0 and clamp every start to 1.
     */
    private var position = clamp(tween)

    /** The current frame. */
    val frame: Int
        get() = position.toInt()

    /** How far the position is past [frame], from 0 up to 1. */
    val tweenPercentage: Double
        get() = position - frame

    /** Moves to the position [percentage] (frame plus fraction), kept within the frames. */
    fun tween(percentage: Double) {
        // Read before moving, so frameChanged fires only when the whole frame changes, not just
        // the fraction.
        val oldFrame = frame
        val newPosition = clamp(percentage)
        if (newPosition != position) {
            position = newPosition
            frameTweenedSource.trigger(newPosition)
            if (frame != oldFrame) frameChangedSource.trigger(frame)
        }
    }

    /** Moves to the start of [frame]. */
    fun move(frame: Int) = tween(frame.toDouble())

    /** Ends all events. */
    fun complete() {
        frameChangedSource.complete()
        lengthChangedSource.complete()
        frameTweenedSource.complete()
    }

    /**
     * A length of 0 still clamps to 1..1, so the position is never below 1. For example, with
     * length 5, 6.3 becomes 5.0 and 0.2 becomes 1.0.
     */
    private fun clamp(position: Double) = position.coerceIn(1.0, length.coerceAtLeast(1).toDouble())
}
