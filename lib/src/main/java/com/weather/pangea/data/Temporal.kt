package com.weather.pangea.data

import kotlin.time.Instant

/** An ordered list of data times. */
interface TimeSequence {
    val times: List<DataTime>

    /** The time nearest to [time], or null when there is none. */
    fun findClosest(time: Instant): DataTime?

    /** Every time whose data is valid at [time]. */
    fun findAllValid(time: Instant): List<DataTime>
}

/** A [TimeSequence] over fixed [times]; only [DataTimeInstant]s are matched. */
class DataTimeSequence(override val times: List<DataTime>) : TimeSequence {
    /**
     * Only DataTimeInstants count. On a tie the earlier one in the list wins, and an empty list
     * gives null.
     */
    override fun findClosest(time: Instant) =
        times.filterIsInstance<DataTimeInstant>().minByOrNull { (it.instant - time).absoluteValue }

    /**
     * Non-instant times are never valid. The list order is kept.
     */
    override fun findAllValid(time: Instant) = times.filter { (it as? DataTimeInstant)?.isValidAt(time) == true }
}

/** Something whose data comes in time sequences. */
interface Temporal {
    val sequences: List<TimeSequence>
    val currentSequence: TimeSequence?

    /** The validity of the data, or null when each time is valid only at its instant. */
    val validity: Validity?
}
