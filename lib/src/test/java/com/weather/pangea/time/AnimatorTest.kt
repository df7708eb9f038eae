/*
 * animator() builds an Animator starting at t0 with three frames 10 minutes apart, 100 ms per
 * frame, a 300 ms dwell on the last frame and a one-minute slide. The tests cover playback timing
 * and events, stopping without looping, and mapping times and fractions to frames. They also cover
 * delay and resume, sliding, and the refusal of invalid rates.
 */
package com.weather.pangea.time

import android.os.Looper
import com.weather.pangea.core.Round
import java.time.Duration
import kotlin.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The animator runs on the paused main looper; idling it moves the clock and runs due work. */
@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    private val t0 = Instant.fromEpochSeconds(1_800_000_000)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun animator(looping: Boolean = true, sliding: Boolean = false) = Animator(
        dwellRate = TimeSpan(milliseconds = 300),
        loopingEnabled = looping,
        playRate = TimeSpan(milliseconds = 100),
        slidingEnabled = sliding,
        slidingRate = TimeSpan(minutes = 1),
        startTime = t0,
        storyBoard = listOf(FrameSpan(3, TimeSpan(minutes = 20))),
    )

    @Test
    fun playStepsFramesAtPlayRateDwellsOnLastFrameLoopsAndStops() {
        val animator = animator()
        val events = mutableListOf<String>()
        animator.started += { events += "started" }
        animator.stopped += { events += "stopped" }
        animator.frameChanged += { events += "frame $it" }
        animator.timeChanged += { events += "time +${(it.time - t0).inWholeMinutes}m" }

        animator.play()
        idle(0)
        assertTrue(animator.isPlaying)
        // Frame 2 comes at 100 ms and frame 3 at 200 ms. The dwell then holds frame 3 until 500
        // ms, when looping returns to frame 1, so idle(299) stops one millisecond short.
        idle(100)
        idle(100)
        idle(299)
        assertEquals(3, animator.playhead.frame)
        idle(1)
        animator.stop()
        idle(1000)

        assertEquals(
            listOf(
                "started", "time +10m", "frame 2", "time +20m", "frame 3", "time +0m", "frame 1",
                "stopped",
            ),
            events,
        )
        assertFalse(animator.isPlaying)
        // After stop, a further second of idle adds no events, and the time stays at frame 1's t0.
        assertEquals(t0, animator.time)
    }

    @Test
    fun withoutLoopingPlayStopsOnTheLastFrameAndWillNotStartThere() {
        val animator = animator(looping = false)
        var stops = 0
        animator.stopped += { stops++ }

        // Without looping, play ends on frame 3 with one stopped event. A later play from the last
        // frame does not start.
        animator.play()
        idle(1000)
        assertEquals(3, animator.playhead.frame)
        assertEquals(1, stops)
        assertFalse(animator.isPlaying)

        animator.play()
        assertFalse(animator.isPlaying)
    }

    @Test
    fun findFrameAndFindTimeMapTimesAndFractionsToFrames() {
        val animator = animator()
        // Frames at +0, +10, +20, then 10 minutes with no frame, then +30 and +40.
        animator.storyBoard = listOf(
            FrameSpan(3, TimeSpan(minutes = 20)), FrameSpan(0, TimeSpan(minutes = 10)),
            FrameSpan(2, TimeSpan(minutes = 10)),
        )
        val at27 = t0 + TimeSpan(minutes = 27)
        assertEquals(5, animator.length)
        // 27 minutes lies between frame 3 at +20 and frame 4 at +30, nearer frame 4, so one
        // rounding gives 3 and the other two give 4.
        assertEquals(listOf(3, 4, 4), Round.entries.map { animator.findFrame(at27, it) })
        // Times before the first frame or after the last clamp to frames 1 and 5.
        assertEquals(1, animator.findFrame(t0 - TimeSpan(minutes = 5), Round.UP))
        assertEquals(5, animator.findFrame(t0 + TimeSpan(hours = 1), Round.DOWN))
        // A fraction of 0.3 lies 1.2 frames past the first of five.
        assertEquals(listOf(2, 3, 2), Round.entries.map { animator.findFrame(0.3, it) })
        assertEquals(5, animator.findFrame(7.0, Round.DOWN))
        // Frame 4 is the first after the gap, at +30. findTime(9), past the end, gives the last
        // frame's +40.
        assertEquals(t0 + TimeSpan(minutes = 30), animator.findTime(4))
        assertEquals(t0 + TimeSpan(minutes = 40), animator.findTime(9))
    }

    @Test
    fun delayHoldsTheNextFrameUntilItEndsOrResumeIsCalled() {
        val animator = animator()
        animator.delay(TimeSpan(seconds = 5))
        assertFalse(animator.isDelayed())

        animator.play()
        idle(0)
        // The 250 ms delay outlasts the 100 ms play rate, so frame 2 comes at 250 ms and the delay
        // then ends.
        animator.delay(TimeSpan(milliseconds = 250))
        assertTrue(animator.isDelayed())
        idle(249)
        assertEquals(1, animator.playhead.frame)
        idle(1)
        assertEquals(2, animator.playhead.frame)
        assertFalse(animator.isDelayed())

        // A 5-second delay holds frame 2 through a second of idle, until resume lets the next step
        // run at once.
        animator.delay(TimeSpan(seconds = 5))
        idle(1000)
        assertEquals(2, animator.playhead.frame)
        animator.resume()
        idle(0)
        assertEquals(3, animator.playhead.frame)
        assertThrows(IllegalArgumentException::class.java) { animator.delay(TimeSpan(seconds = -1)) }
    }

    @Test
    fun slidingMovesTheStartTimeWhileIdleUntilDisabled() {
        val animator = animator(sliding = true)
        val slides = mutableListOf<TimeSpan>()
        animator.timeChanged += { slides += it.slide }

        // While idle with sliding on, a minute of looper time moves startTime by the one-minute
        // slide, reported once through timeChanged.
        idle(60_000)
        assertEquals(t0 + TimeSpan(minutes = 1), animator.startTime)
        assertEquals(listOf(TimeSpan(minutes = 1)), slides)

        animator.slidingEnabled = false
        idle(120_000)
        assertEquals(t0 + TimeSpan(minutes = 1), animator.startTime)
    }

    @Test
    fun invalidRatesAreRefused() {
        val animator = animator()
        listOf<() -> Unit>(
            { animator.playRate = TimeSpan.ZERO },
            { animator.dwellRate = TimeSpan(milliseconds = -1) },
            { animator.slidingRate = TimeSpan(kotlin.time.Duration.INFINITE) },
            { animator.tweeningRate = TimeSpan.ZERO },
            { Animator(playRate = TimeSpan(seconds = -1)) },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
        // Clearing the dwell is allowed. playRate is still 100 ms, so the refused zero assignment
        // left it unchanged.
        animator.dwellRate = null
        assertEquals(TimeSpan(milliseconds = 100), animator.playRate)
    }
}
