package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlin.time.Instant

/** The time range of a frame, from [start] to [end] (null for the last frame). */
internal data class FrameTime(val start: Instant, val end: Instant?)

/** The animator's time changed to [time], with the [slide] of its start time and the frame's [range]. */
data class TimeChangedEvent(val time: Instant, val slide: TimeSpan, val range: ComparableRange<Instant>)

/** The animator is about to show [frame] at [time], with a pending slide and the frame's range. */
data class FrameChangingEvent(
    val frame: Int,
    val time: Instant,
    val slidingProgress: TimeSpan,
    val timeSpanRange: ComparableRange<Instant>,
)

/** The frame an animation will show next: its [time], [frame], elapsed time and range. */
data class FramePreview(
    val time: Instant,
    val frame: Int,
    val elapsedTime: TimeSpan,
    val spanRange: ComparableRange<Instant>,
)
