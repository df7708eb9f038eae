/*
 * Simulates animator frame changes without running real animation. start launches a job on the
 * animator's main scope that passes each non-null message from a state flow to a
 * SimulationCollector. changeFrames announces a frame change, waits on the animator's delay, then
 * moves the playhead unless it was aborted. An abort callback exists only while changeFrames
 * waits; it ties abort to that wait by cancelling the delay. dispose clears the queued messages,
 * aborts silently and cancels the collector job.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Animator mode which emulates animation by simulating frame changes.
 */
internal class SimulatedAnimatorMode(private val animator: Animator) :
    AnimatorMode {

    override val isAnimationActive
        get() = animationActive

    override val isAnimatingMode
        get() = false

    private var frameChangeAbortCallback: ((Boolean) -> Unit)? = null

    private var animationActive = false

    override fun findNextFrame(): FramePreview? = null

    override fun enableTweening(enabled: Boolean) = Unit // Not supported in simulation mode

    override fun start() {
        simulationJob = animator.mainScope.launch {
            simulationFlow
                .filterNotNull()
                .collect(SimulationCollector(this@SimulatedAnimatorMode))
        }
    }

    override fun abort(postAbortAction: () -> Unit) = abort(postAbortAction, true)

    private fun abort(postAbortAction: (() -> Unit)?, notifyCallback: Boolean) {
        // The callback is copied and cleared before it is invoked, so a repeated abort does
        // nothing and the aborted-frame event fires only when a frame change was actually pending.
        val frameChangeAbortCallback = frameChangeAbortCallback
        this.frameChangeAbortCallback = null
        frameChangeAbortCallback?.invoke(notifyCallback)
        postAbortAction?.invoke()
        if (frameChangeAbortCallback != null) {
            animator.frameChangeAbortedSource.trigger(Unit)
        }
    }

    override fun dispose() {
        changeQueue.clear()
        // Passing false makes the pending changeFrames return true instead of reporting the abort.
        abort(null, false)
        simulationJob?.cancel()
    }

    private var simulationJob: Job? = null
    private val simulationFlow = MutableStateFlow<SimMsg?>(null)
    internal val changeQueue = ArrayDeque<SimMsg>()

    /**
     * Simulates a change to the frame at [index]. Returns false only when the change
     * was aborted with notification requested.
     */
    internal suspend fun changeFrames(index: Int): Boolean {
        val start = animator.startTime
        var abort = false
        var notifyAbort = true
        frameChangeAbortCallback = {
            abort = true
            notifyAbort = it
            animator.cancelDelay()
        }
        val startFrameTime = start + animator.calculateTimeForFrame(index)
        animator.frameChangingSource.trigger(
            FrameChangingEvent(
                index,
                startFrameTime,
                animator.slidingStartTime.pendingSlideAmount,
                ComparableRange(
                    startFrameTime,
                    if (index == animator.length) {
                        startFrameTime
                    } else {
                        start + animator.calculateTimeForFrame(index + 1)
                    }
                )
            )
        )
        animator.awaitDelay()
        frameChangeAbortCallback = null
        if (!abort) {
            animator.playhead.move(index)
        }
        // An abort with notifyAbort false still skips the playhead move, but the method returns
        // true.
        if (abort && notifyAbort) {
            return false
        }
        return true
    }
}
