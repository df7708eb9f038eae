/*
 * Advances the animator's playhead over time, either one whole frame per play-rate interval in a
 * delayed loop or by fractional tweens on each system refresh. Both paths go through changeFrames,
 * which announces the frame, waits on the animator's delay and then tweens the playhead. abort
 * cancels a pending change through a stored callback. Timing state (last frame change, last tween)
 * is shared by both paths and rebuilt from the playhead whenever something else moves it.
 * abortExpected brackets this mode's own playhead writes so its frameTweened listener ignores
 * them.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EmptyDisposable
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AnimationAnimatorMode(

    private val animator: Animator

) : AnimatorMode {

    /**
     * Holds the running loop; enableTweening cancels and replaces it.
     */
    private var animatingJob: Job? = null
    private var frameTweenedDisposable: Disposable = EmptyDisposable
    // Set while this mode moves the playhead itself, so its own tween events don't reset the timing
    private var abortExpected: Boolean = false
    /**
     * Non-null only while changeFrames awaits the animator's delay; invoking it aborts the slide
     * and marks that change as abandoned.
     */
    private var frameChangeAbortCallback: (() -> Unit)? = null
    private var timeOfLastFrameChange = getCurrentTime()
    private var timeOfLastTween = getCurrentTime()

    /**
     * End of the current frame's interval, e.g. last change at t with a 500 ms rate gives t + 500
     * ms.
     */
    private val estimatedTimeForNextFrame: Instant get() = timeOfLastFrameChange + getPlayRateForCurrentFrame()

    override val isAnimationActive: Boolean get() = canPlayNextFrame
    override val isAnimatingMode: Boolean = true

    override fun start() {
        timeOfLastFrameChange = getCurrentTime()

        animatingJob = animator.mainScope.launch {

            // Backdates the frame-change time by the playhead's tween progress so a mid-frame
            // start keeps the elapsed share.
            configureUpdatedTimesForCurrentFrame(timeOfLastFrameChange)

            if (animator.tweeningEnabled) {

                startTweening()

            } else {

                startFrameAnimation()
            }
        }
    }

    internal suspend fun startFrameAnimation() {

        var currentTime: Instant = getCurrentTime()
        // Waits only the rest of the interval: a 500 ms rate with 120 ms already elapsed delays
        // 380 ms.
        var delayTimeSpan: Duration = getPlayRateForCurrentFrame().duration - (currentTime - timeOfLastFrameChange)

        delay(delayTimeSpan.inWholeMilliseconds)

        while (true) {

            // Stamped before the change; changeFrames restamps it after a successful delay.
            timeOfLastFrameChange = getCurrentTime()

            changeFrames(getNextFrame())

            currentTime = getCurrentTime()

            delayTimeSpan = getPlayRateForCurrentFrame().duration - (currentTime - timeOfLastFrameChange)

            delay(delayTimeSpan.inWholeMilliseconds)
        }
    }

    internal suspend fun startTweening() {

        frameTweenedDisposable.dispose()
        // Outside tweens of the playhead resync timing, while this mode's own tweens are skipped
        // through abortExpected.
        frameTweenedDisposable = animator.playhead.frameTweened.subscribe {

            if (abortExpected) return@subscribe

            configureUpdatedTimesForCurrentFrame()
        }

        animator.systemRefreshFlow.collect {

            val currentTime = getCurrentTime()
            val elapsedTime = currentTime - timeOfLastFrameChange

            // On the final frame nothing is tweened: the mode waits the full dwell (or play) rate,
            // then wraps to frame 1.
            if (animator.playhead.frame == animator.playhead.length) {

                if (elapsedTime >= getPlayRateForCurrentFrame().duration) {

                    timeOfLastFrameChange = currentTime
                    timeOfLastTween = currentTime

                    changeFrames(1)
                }

                return@collect
            }

            // Fraction of a frame elapsed, capped at 1.2; e.g. 600 ms against a 500 ms rate gives
            // 1.2.
            val tweenAmount = (elapsedTime / animator.playRate.duration).coerceAtMost(maximumValue = 1.2)
            val tweenRate = animator.tweeningRate
            val changingFrames = tweenAmount >= 1.0
            // Without a tweening rate every refresh may tween; otherwise tweens are throttled to
            // that rate, but a due frame change still proceeds.
            val canTween = tweenRate == null || currentTime - timeOfLastTween >= tweenRate.duration

            if (!changingFrames && !canTween) return@collect

            timeOfLastTween = currentTime

            // E.g. frame 3 at 0.4 progress tweens to 3.4, never past the last frame.
            val updatedTweenAmount = (animator.playhead.frame + tweenAmount).coerceAtMost(maximumValue = animator.playhead.length.toDouble())

            if (changingFrames) {

                // Carries the overshoot into the next frame: tweenAmount 1.2 with a 500 ms rate
                // places the change 100 ms in the past.
                timeOfLastFrameChange = currentTime - (animator.playRate * (tweenAmount - 1.0))

                changeFrames(
                    frame = updatedTweenAmount.toInt(),
                    tweenAmount = updatedTweenAmount
                )

            } else {

                // Marks the write as internal so the frameTweened listener does not resync timing.
                abortExpected = true

                animator.playhead.tween(percentage = updatedTweenAmount)

                abortExpected = false
            }
        }
    }

    override fun abort(postAbortAction: () -> Unit) {

        // An abort triggered by this mode's own tween keeps the current timing; any other abort
        // rebuilds it from the playhead.
        if (abortExpected.not()) {
            configureUpdatedTimesForCurrentFrame()
        }

        // Cleared before invoking so a re-entrant abort cannot run it twice.
        val frameChangeAbortCallback = frameChangeAbortCallback
        this.frameChangeAbortCallback = null

        frameChangeAbortCallback?.invoke()

        postAbortAction()

        // The aborted event fires only when a frame change was pending, and only after
        // postAbortAction.
        if (frameChangeAbortCallback != null) {
            animator.frameChangeAbortedSource.trigger(Unit)
        }
    }

    internal fun configureUpdatedTimesForCurrentFrame(timeOfLastTween: Instant = getCurrentTime()) {

        // Backdates the last frame change by playRate times the playhead's tweenPercentage, so
        // elapsed time includes progress already shown.
        timeOfLastFrameChange = timeOfLastTween - (animator.playRate * animator.playhead.tweenPercentage)

        this.timeOfLastTween = timeOfLastTween
    }

    override fun dispose() {

        animatingJob?.cancel()

        frameTweenedDisposable.dispose()
    }

    override fun findNextFrame(): FramePreview? {

        // No preview while the animator is delayed.
        if (animator.isDelayed()) return null

        // A wrap to frame 1 with sliding enabled needs a predicted start time, because the slide
        // has not begun yet.
        val showFirstFrame = animator.slidingEnabled && getNextFrame() == 1

        return if (showFirstFrame) {

            val currentTime = getCurrentTime()
            val estimatedTime = estimatedTimeForNextFrame

            // Clamped to zero when the estimate is already past.
            val timeUntilEstimated = if (currentTime > estimatedTime) {
                TimeSpan.ZERO
            } else {
                estimatedTime.timeSpanFrom(currentTime)
            }

            val frameTime = animator.slidingStartTime.peekSlide() + timeUntilEstimated

            val elapsedTime = frameTime.timeSpanFrom(animator.startTime)

            val time = frameTime + animator.calculateTimeForFrame(frame = getNextFrame())

            FramePreview(
                time = time,
                frame = getNextFrame(),
                elapsedTime = elapsedTime,
                spanRange = ComparableRange(
                    start = time,
                    endExclusive = frameTime + animator.calculateTimeForFrame(frame = getNextFrame() + 1)
                )
            )

        } else {

            val time = animator.findTime(getNextFrame())

            FramePreview(
                time = time,
                frame = getNextFrame(),
                elapsedTime = TimeSpan.ZERO,
                spanRange = ComparableRange(
                    start = time,
                    endExclusive = animator.findTime(getNextFrame() + 1)
                )
            )
        }
    }

    override fun enableTweening(enabled: Boolean) {

        // The old loop is cancelled before the new one launches, so the two modes don't drive the
        // playhead together.
        animatingJob?.cancel()

        animatingJob = animator.mainScope.launch {

            if (enabled) {

                startTweening()

            } else {

                startFrameAnimation()
            }
        }
    }

    private suspend fun changeFrames(

        frame: Int,
        tweenAmount: Double = frame.toDouble()

    ) {

        // Only a wrap to frame 1 with sliding enabled begins a slide of the start time.
        val showFrame = animator.slidingEnabled && frame == 1

        // Set false by the abort callback during the delay; the playhead is then left untouched.
        var ongoingProcess = true
        var tweenAmount = tweenAmount

        val frameStartTime: Instant = if (showFrame) {
            animator.slidingStartTime.beginSlide()
        } else {
            animator.startTime
        }

        frameChangeAbortCallback = {
            animator.slidingStartTime.abortSlide()
            ongoingProcess = false
            animator.cancelDelay()
        }

        val frameTime = frameStartTime + animator.calculateTimeForFrame(frame = frame)

        animator.frameChangingSource.trigger(
            FrameChangingEvent(
                frame = frame,
                time = frameTime,
                slidingProgress = animator.slidingStartTime.pendingSlideAmount,
                timeSpanRange = ComparableRange(
                    start = frameTime,
                    endExclusive = if (frame == animator.length) {
                        // The last frame gets an empty range.
                        frameTime
                    } else {
                        frameStartTime + animator.calculateTimeForFrame(frame = frame + 1)
                    }
                )
            )
        )

        // Suspends until the animator's delay resolves; abort cuts it short through the callback.
        val delaySucceeded = animator.awaitDelay()

        frameChangeAbortCallback = null

        if (ongoingProcess) {

            // After a successful delay, timing restarts now and the tween snaps to the whole
            // frame; otherwise the fractional amount is kept.
            if (delaySucceeded) {

                tweenAmount = frame.toDouble()

                val currentTime = getCurrentTime()

                timeOfLastFrameChange = currentTime
                timeOfLastTween = currentTime
            }

            abortExpected = true

            // When sliding, the playhead moves inside endSlide.
            if (showFrame) {

                animator.slidingStartTime.endSlide {

                    animator.playhead.tween(percentage = tweenAmount)
                }

            } else {

                animator.playhead.tween(percentage = tweenAmount)
            }

            abortExpected = false
        }
    }

    private fun getPlayRateForCurrentFrame(): TimeSpan {

        return if (isOnLastFrame) {

            // The last frame lingers for dwellRate when set.
            animator.dwellRate ?: animator.playRate

        } else {

            animator.playRate
        }
    }

    private fun getNextFrame(): Int {

        // Wraps after the last frame: with length 10, frame 10 gives 1 and frame 3 gives 4.
        return (animator.playhead.frame % animator.length) + 1
    }

    private val canPlayNextFrame: Boolean get() = animator.loopingEnabled || isOnLastFrame.not()

    private val isOnLastFrame: Boolean get() = animator.playhead.frame == animator.length
}
