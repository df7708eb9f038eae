package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import kotlin.math.abs
import kotlin.time.Duration

/** The frames of an animation, numbered from 1, laid out in time by [frameSpans]. */
internal class StoryBoard(frameSpans: List<FrameSpan>) {
    private val framesSource = createEventSource<Unit>()

    /** Emits when [frameSpans] is replaced. */
    val framesChanged: EventSource<Unit>
        get() = framesSource

    /** The parts of the storyboard, in order. */
    var frameSpans = frameSpans
        set(value) {
            field = value
            framesSource.trigger(Unit)
        }

    /** The number of frames in all parts. */
    val frameCount: Int
        get() = frameSpans.sumOf { it.frames }

    /** The time of [frame] after the start; past the last frame, the length of the whole storyboard. */
    fun calculateTimeForFrame(frame: Int): TimeSpan {
        // Frames below 1 count as frame 1.
        var index = (frame - 1).coerceAtLeast(0)
        var offset = Duration.ZERO
        for ((frames, span) in frameSpans) {
            if (index < frames) {
                // Frames within a part are spaced evenly from its start to its end. For example,
                // with FrameSpan(25, 2h), frame 13 has index 12, giving 2h * 12 / 24 = 1h. A part
                // with a single frame puts it at the part's start.
                return TimeSpan(if (frames > 1) offset + span.duration * index / (frames - 1) else offset)
            }
            index -= frames
            offset += span.duration
        }
        // This total includes trailing parts that have no frames.
        return TimeSpan(offset)
    }

    /** The frame at [offsetMs] after the start: the last at or before it, the first at or after it, or the closest. */
    fun findFrame(offsetMs: Long, round: Round): Int {
        // Each frame's time in whole milliseconds, in frame order.
        val times = (1..frameCount).map { calculateTimeForFrame(it).inWholeMilliseconds }
        return when (round) {
            // Before the first frame, this still gives frame 1.
            Round.DOWN -> times.indexOfLast { it <= offsetMs }.coerceAtLeast(0)
            // Past the last frame, this gives the last frame.
            Round.UP -> times.indexOfFirst { it >= offsetMs }.takeIf { it >= 0 } ?: times.lastIndex
            // On a tie, the earlier frame wins.
            Round.NEAREST -> times.indices.minByOrNull { abs(times[it] - offsetMs) } ?: 0
        } + 1
    }

    /** Ends [framesChanged]. */
    fun dispose() = framesSource.complete()
}
