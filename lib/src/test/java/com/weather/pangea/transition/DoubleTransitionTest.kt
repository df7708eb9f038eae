/*
 * Plays a DoubleTransition from 0.0 to 360.0 over one 1000 ms key frame and records each value it
 * emits. One test loops, stops and resumes the sweep, and the other lets it end without looping.
 */
package com.weather.pangea.transition

import android.os.Looper
import com.weather.pangea.time.TimeSpan
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoubleTransitionTest {
    private val values = mutableListOf<Double>()

    private fun sweep() = DoubleTransition(0.0, listOf(KeyFrame(TimeSpan(milliseconds = 1000L), 360.0)), false) { values += it }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun loopingTransitionReaches360StartsOverAndResumesWhereItStopped() {
        val transition = sweep().apply { loopingEnabled = true }
        transition.start()
        idle(1500)
        val end = values.indexOf(360.0)
        // Values rise strictly to the first 360.0, and the next value falls below it.
        assertTrue(end > 0 && values.take(end + 1).zipWithNext().all { (a, b) -> a < b })
        assertTrue(values[end + 1] < 360.0 && transition.isPlaying)

        transition.stop()
        val last = values.last()
        idle(500)
        assertEquals(last, values.last(), 0.0)
        transition.resume()
        idle(100)
        // 100 ms is 36 degrees of a 1000 ms sweep. A value at or above the stopped one shows
        // resume continued rather than restarting at 0.
        assertTrue(values.last() in last..last + 60.0)
    }

    @Test
    fun transitionWithoutLoopingEndsOnLastKeyFrame() {
        val transition = sweep()
        transition.start()
        idle(3000)
        assertEquals(360.0, values.last(), 0.0)
        assertEquals(1, values.count { it == 360.0 })
        assertFalse(transition.isPlaying)
    }
}
