package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * A start [time] that slides forward with the clock: each slide adds the time passed since the
 * last one. A slide can also be begun, then ended or aborted, so it lands with a frame change.
 */
internal class SlidingTime(time: Instant, var enabled: Boolean) {
    private val changeSource = createEventSource<Instant>()

    /** Emits the new [time] whenever it is set or slid. */
    val changeEvent: EventSource<Instant>
        get() = changeSource

    private var start = time

    /** The current start time. */
    var time: Instant
        get() = start
        set(value) {
            start = value
            // Setting the time reports it, but it leaves lastSlide and lastSlideAmount as they
            // were.
            changeSource.trigger(value)
        }

    /**
     * Starts at creation, so the first slide adds the time passed since this object was made.
     */
    private var lastSlide = currentTime

    private var pendingSlide: Instant? = null

    /** The last slide, until [consumeSlideAmount] takes it. */
    var lastSlideAmount = TimeSpan.ZERO
        private set

    /** The slide begun by [beginSlide] and not yet ended or aborted. */
    var pendingSlideAmount = TimeSpan.ZERO
        private set

    /** The time passed since the last slide. */
    val timeSinceSlide: Duration
        get() = currentTime - lastSlide

    /** Returns [lastSlideAmount] and resets it to zero. */
    fun consumeSlideAmount() = lastSlideAmount.also { lastSlideAmount = TimeSpan.ZERO }

    /** Slides [time] forward by the time passed since the last slide. */
    fun slide() = currentTime.let { slideBy(time + it.timeSpanFrom(lastSlide), it) }

    /** Moves [time] to [time] (when given) as a slide made at [lastSlide]. */
    fun slideBy(time: Instant?, lastSlide: Instant) {
        // Moved even when [time] is null, so the next slide counts only from this point.
        this.lastSlide = lastSlide
        if (time != null) {
            // Measured against the old time, before it is replaced.
            lastSlideAmount = time.timeSpanFrom(this.time)
            this.time = time
        }
    }

    /** The time a slide made now would give. */
    fun peekSlide(): Instant = time + currentTime.timeSpanFrom(lastSlide)

    /** Begins a slide up to now and returns the time it will give. */
    fun beginSlide(): Instant {
        val now = currentTime
        // The moment is fixed now, so endSlide applies the slide up to here, not up to when it
        // runs.
        pendingSlide = now
        pendingSlideAmount = now.timeSpanFrom(lastSlide)
        return time + pendingSlideAmount
    }

    /** Drops the begun slide. */
    fun abortSlide() {
        pendingSlide = null
        pendingSlideAmount = TimeSpan.ZERO
    }

    /**
     * Applies the begun slide, runs [action] (which may change the frame and so report the slide),
     * then reports the new [time].
     */
    fun endSlide(action: () -> Unit) {
        // Writes start directly instead of through [time], so nothing is reported until after
        // [action].
        pendingSlide?.let {
            lastSlide = it
            lastSlideAmount = pendingSlideAmount
            start += pendingSlideAmount
        }
        // Clears the begun slide, so a second endSlide adds nothing. It still runs the action and
        // reports the time.
        abortSlide()
        action()
        // Reported last, so listeners see the new time once the frame change is done.
        changeSource.trigger(start)
    }

    /** Ends [changeEvent]. */
    fun complete() = changeSource.complete()
}
