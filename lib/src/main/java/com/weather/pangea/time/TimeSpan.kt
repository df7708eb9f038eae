package com.weather.pangea.time

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant

/** A length of time, backed by a [Duration]. */
data class TimeSpan(val duration: Duration) : Comparable<TimeSpan> {
    /** A span made of the given parts; all default to zero. */
    constructor(
        days: Long = 0,
        hours: Long = 0,
        minutes: Long = 0,
        seconds: Long = 0,
        milliseconds: Long = 0,
    ) : this(days.days + hours.hours + minutes.minutes + seconds.seconds + milliseconds.milliseconds)

    /** The span in whole milliseconds. */
    val inWholeMilliseconds: Long
        get() = duration.inWholeMilliseconds

    /** The span in milliseconds, with fractions. */
    val totalMilliseconds: Double
        get() = duration.toDouble(DurationUnit.MILLISECONDS)

    /** Whether the span is longer than zero. */
    fun isPositive() = duration.isPositive()

    /** Whether the span is below zero. */
    fun isNegative() = duration.isNegative()

    /** Whether the span is finite. */
    fun isFinite() = duration.isFinite()

    /** This span scaled by [scale]. */
    operator fun times(scale: Double) = TimeSpan(duration * scale)

    /**
     * Ordered by duration alone, which matches equals, since the duration is the only field.
     */
    override fun compareTo(other: TimeSpan) = duration.compareTo(other.duration)

    /**
     * Printed as the Duration prints, for example "1h 30m".
     */
    override fun toString() = duration.toString()

    /**
     * Equal to TimeSpan(), because data class equality compares the duration.
     */
    companion object {
        /** The empty span. */
        val ZERO = TimeSpan(Duration.ZERO)
    }
}

/** This instant moved forward by [span]. */
operator fun Instant.plus(span: TimeSpan): Instant = this + span.duration

/** This instant moved back by [span]. */
operator fun Instant.minus(span: TimeSpan): Instant = this - span.duration

/** The span from [other] to this instant. */
fun Instant.timeSpanFrom(other: Instant) = TimeSpan(this - other)
