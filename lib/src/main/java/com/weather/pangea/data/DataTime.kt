package com.weather.pangea.data

import kotlin.time.Instant

/** The time a piece of data stands for. */
interface DataTime

/** Data stamped [instant], valid for [validity] around it (only at [instant] when null); [validTime] is the time a forecast is for. */
data class DataTimeInstant(
    val instant: Instant,
    val validity: Validity?,
    val validTime: Instant? = null
) : DataTime {
    /** Whether this data is valid at [time], judged by [validity] unless another is given. */
    fun isValidAt(time: Instant, validity: Validity? = this.validity) =
        validity?.isValid(instant, time) ?: (instant == time)
}
