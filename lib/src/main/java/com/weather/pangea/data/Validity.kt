package com.weather.pangea.data

import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlin.time.Duration
import kotlin.time.Instant

/** How long data stays valid: [back] before its time and [forward] after it. */
data class Validity(val back: TimeSpan, val forward: TimeSpan) {
    /** Whether data stamped [dataTime] is valid at [time]. */
    fun isValid(dataTime: Instant, time: Instant) =
        dataTime.timeSpanFrom(time) <= back && time.timeSpanFrom(dataTime) <= forward

    /**
     * Both spans are Duration.INFINITE, so any span between two instants fits.
     */
    companion object {
        /** Valid at every time. */
        val INFINITE = Validity(TimeSpan(Duration.INFINITE), TimeSpan(Duration.INFINITE))
    }
}
