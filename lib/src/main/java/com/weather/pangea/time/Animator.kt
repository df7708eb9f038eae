package com.weather.pangea.time

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.optionalEvent
import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/** Coordinates animated playback and time calculations. */
class Animator(
    dwellRate: TimeSpan? = null,
    frame: Int = 1,
    loopingEnabled: Boolean = true,
    playRate: TimeSpan? = null,
    slidingEnabled: Boolean = true,
    slidingRate: TimeSpan? = null,
    startTime: Instant? = null,
    storyBoard: List<FrameSpan>? = null,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    internal val systemRefreshFlow: Flow<*> = systemRefreshRateTimer(),
    tweeningEnabled: Boolean = false,
    tweeningRate: TimeSpan? = null,
    frameTween: Double = frame.toDouble(),
) : Activatable {

    /** The [CompositeDisposable] bag for holding event subscriptions. */
    private val disposables = CompositeDisposable()

    /**
     * The [CoroutineScope] for the animator's work, backed by a [SupervisorJob] on the given
     * coroutine context.
     */
    internal val mainScope = CoroutineScope(SupervisorJob() + coroutineContext)

    /** The timeout used for delaying for a specific period of time. */
    private var pauser: TimeoutCompletable? = null

    /** The [Job] for the sliding process. */
    private var slidingJob: Job? = null

    /**
     * A null storyboard argument falls back to DEFAULT_STORYBOARD, so the storyboard always has
     * frame spans.
     */
    private val _storyBoard = StoryBoard(storyBoard ?: DEFAULT_STORYBOARD)

    /** Whether the start time was defaulted to the current time. */
    private val isDefaultStartTime = startTime == null

    /** The time we started the sliding clock; defaults to the current time. */
    internal val slidingStartTime = SlidingTime(
        startTime ?: currentTime,
        slidingEnabled
    )

    /** The [Playhead] for the [Animator]. */
    val playhead = Playhead(_storyBoard.frameCount, frameTween)

    private val playRateSource = createEventSource<TimeSpan>()

    /**
     * Controls the speed of animation playback, expressed as an animation duration.
     *
     * @throws [IllegalArgumentException] for invalid values.
     */
    var playRate: TimeSpan by event(playRateSource, playRate ?: DEFAULT_PLAY_RATE) {
        // Zero, negative and infinite spans are rejected, so the rate can always be used as a
        // finite animation duration.
        require(it.isPositive() && it.isFinite()) {
            "playRate, $it, must be finite and positive"
        }
    }

    private val dwellRateSource = createEventSource<TimeSpan?>()

    /** The [EventSource] for when [dwellRate] has changed. */
    val dwellRateChanged: EventSource<TimeSpan?> = dwellRateSource

    /**
     * The length of time to dwell on the final frame of the story board.
     *
     * @throws [IllegalArgumentException] for invalid values.
     */
    var dwellRate: TimeSpan? by optionalEvent(dwellRateSource, dwellRate) {
        // Null is allowed and means no dwell; any given span must be finite and positive.
        it?.apply {
            require(isPositive() && isFinite()) {
                "dwellRate, $this, must be finite and positive"
            }
        }
    }

    /** Emits when [slidingEnabled] changes. */
    private val slidingSource = createEventSource<Boolean>()

    /**
     * controls whether we advance the [startTime] on a regular basis. Default value is `true`.
     *
     * @property slidingEnabled
     *
     * @see slidingRate
     */
    var slidingEnabled: Boolean
        get() = slidingStartTime.enabled
        set(value) {
            // Setting the current value returns early, so slidingSource fires only on an actual
            // change.
            when {
                // if the value is unchanged, do nothing
                slidingStartTime.enabled == value -> return

                // if we are going to enable sliding...
                value -> {
                    slidingStartTime.enabled = value

                    // if not playing and we are active, then start sliding
                    if (!isPlaying && isActive()) {
                        // Sliding starts here only when idle and active; while playing, stop()
                        // restarts it, and while inactive, activate() does.
                        startSliding()
                    }
                }

                // if the sliding is being disabled, stop any sliding that may or may not be happening...
                else -> {
                    slidingStartTime.enabled = value

                    // The job is only cancelled; slidingStartTime is not slid, so the start time
                    // stays where it was.
                    stopSliding()
                }
            }

            slidingSource.trigger(value)
        }

    private val slidingRateSource = createEventSource<TimeSpan>()

    /**
     * The rate the sliding process should fire. Default is [DEFAULT_SLIDING_RATE].
     *
     * @property slidingRate
     */
    var slidingRate: TimeSpan by event(slidingRateSource, slidingRate ?: DEFAULT_SLIDING_RATE) {
        // A non-positive rate would make the sliding loop wait zero or less each pass, so such
        // values are rejected.
        require(it.isPositive() && it.isFinite()) {
            "slidingRate, $it, must be finite and positive"
        }
    }

    /**
     * The [StoryBoard] to use; this will be populated by default, but can be repopulated and will
     * cause the total [length] to be updated.
     *
     * @property storyBoard
     */
    var storyBoard: List<FrameSpan>
        get() = _storyBoard.frameSpans

        set(value) = when {
            // Replacement goes through the current mode's abort, and an equal list is ignored so
            // the mode is not disturbed when nothing changes.
            value != _storyBoard.frameSpans -> animationMode.abort {
                _storyBoard.frameSpans = value
            }

            else -> Unit
        }

    private val tweeningRateSource = createEventSource<TimeSpan?>()

    /**
     * The rate at which tweening updates occur.
     *
     * @throws [IllegalArgumentException] for invalid values.
     */
    var tweeningRate: TimeSpan? by optionalEvent(tweeningRateSource, tweeningRate) {
        it?.apply {
            require(isPositive() && isFinite()) {
                "tweeningRate, $this, must be finite and positive"
            }
        }
    }

    /** The [EventSource] for when [tweeningEnabled] has changed. */
    val tweeningEnabledChanged: EventSource<Boolean>
        get() = tweeningEnabledSource

    private val tweeningEnabledSource = createEventSource<Boolean>()

    /**
     * Flag controlling whether between-frame tweening should occur.
     *
     * @property tweeningEnabled
     */
    var tweeningEnabled: Boolean by event(tweeningEnabledSource, tweeningEnabled)

    /** The [EventSource] for when this [Animator] is started. */
    val started: EventSource<Unit>
        get() = startedSource

    private val startedSource = createEventSource<Unit>()

    /** The [EventSource] for when this [Animator] is stopped. */
    val stopped: EventSource<Unit>
        get() = stoppedSource

    private val stoppedSource = createEventSource<Unit>()

    /**
     * Returns whether the [Animator] is currently animating and hasn't been disposed.
     *
     * @return `true` if the animator is currently running.
     */
    val isPlaying: Boolean get() = animationMode.isAnimatingMode && !isDisposed()

    /**
     * Returns `true` if the animation has been temporarily delayed.
     *
     * @return `true` if the animation is currently delayed.
     */
    fun isDelayed() = pauser != null

    /**
     * Starting point in time for the time range represented by our [playhead].
     *
     * Setting this value is applied through the current mode's abort.
     *
     * @property startTime
     */
    var startTime: Instant
        get() = slidingStartTime.time
        set(value) = animationMode.abort {
            slidingStartTime.time = value
        }

    /** The source for when the frame is about to change. */
    internal val frameChangingSource = createEventSource<FrameChangingEvent>()

    /**
     * This event defines the moment after a frame has been painted but before the [playhead] has
     * advanced to the next position.
     *
     * @return an [EventSource] for when the frame is about to change.
     */
    val frameChanging: EventSource<FrameChangingEvent>
        get() = frameChangingSource

    /** The [EventSource] for when [frameChanging] has been aborted. */
    val frameChangeAborted: EventSource<Unit>
        get() = frameChangeAbortedSource

    /** The source for when [frameChanging] has been aborted. */
    internal val frameChangeAbortedSource = createEventSource<Unit>()

    /** The time range of the current frame; setting it emits on [timeChanged]. */
    private var frameTime = FrameTime(Instant.fromEpochSeconds(0), null)
        set(value) {
            // Re-emits even when the frame range is unchanged if a slide is pending, so listeners
            // still receive the slide amount; consuming it here resets it, so the same slide is
            // never reported twice.
            when (field != value || slidingStartTime.lastSlideAmount != TimeSpan.ZERO) {
                true -> {
                    field = value

                    timeChangedSource.trigger(
                        TimeChangedEvent(
                            value.start,
                            slidingStartTime.consumeSlideAmount(),
                            ComparableRange(value.start, value.end ?: value.start)
                        )
                    )
                }

                else -> Unit
            }
        }

    /** Emits the time and associated slide, if any. */
    private val timeChangedSource =
        createEventSource<TimeChangedEvent>()

    /** The [EventSource] for when the [frameTime] changes. */
    val timeChanged: EventSource<TimeChangedEvent>
        get() = timeChangedSource

    /** The start time of the current frame. */
    val time: Instant
        get() = frameTime.start

    /** The range of time covered by the current frame. */
    val currentFrameRange: ComparableRange<Instant>
        get() = ComparableRange(frameTime.start, frameTime.end ?: frameTime.start)

    private val loopingChangedSource = createEventSource<Boolean>()

    /**
     * The [EventSource] for when [loopingEnabled] changes. Note that the same value will not be
     * broadcast back-to-back.
     */
    val loopingChanged: EventSource<Boolean>
        get() = loopingChangedSource.uniqueUntilChanged()

    /** Controls whether looping or stopping should occur at the last frame in the [playhead]. */
    var loopingEnabled: Boolean by event(loopingChangedSource, loopingEnabled)

    /** The [AnimatorMode] to use; this can change dynamically based upon playback settings. */
    private var animationMode: AnimatorMode = SimulatedAnimatorMode(this)

    /** The length of the animation; note that the value can change if [storyBoard] is changed. */
    val length: Int
        get() = playhead.length

    /** The [EventSource] for when the [playhead] position changes. */
    val frameChanged: EventSource<Int>
        get() = playhead.frameChanged

    private val delayedSource = createEventSource<TimeSpan>()

    private val resumedSource = createEventSource<Unit>()

    private fun setPauser(pauser: TimeoutCompletable?) {
        // Captured before reassignment so resumed fires only on a real delayed-to-undelayed
        // transition; clearing an absent pauser emits nothing.
        val wasDelayed = this.pauser != null

        this.pauser = pauser

        // Any non-null pauser emits delayed with its duration, including a replacement made while
        // already delayed.
        when (pauser) {
            null -> when (wasDelayed) {
                true -> resumedSource.trigger(Unit)
                else -> Unit
            }

            else -> delayedSource.trigger(pauser.duration)
        }
    }

    /**
     * Disposal is tracked through the scope, so after dispose() both isPlaying and isActive()
     * return false.
     */
    override fun isDisposed() = !mainScope.isActive

    private var isActive = true

    /** Returns `true` when the [Animator] is active and [isDisposed] is `false`. */
    fun isActive() = isActive && !isDisposed()

    init {
        // Computed before the subscriptions below so timeChanged carries a real range rather than
        // the epoch placeholder.
        frameTime = calculateFrameTime()

        // stops the animator once its mode no longer has an active animation
        val stopWhenInactive: (Any) -> Unit = {
            if (!animationMode.isAnimationActive) {
                stop()
            }
        }

        // The playhead length follows the storyboard frame count; the lengthChanged subscription
        // below then stops playback if the mode becomes inactive.
        disposables += _storyBoard.framesChanged.subscribe {
            playhead.length = _storyBoard.frameCount
        }
        // Registered before the stopWhenInactive subscription on the same event, so the frame time
        // is recalculated before any stop is triggered by that change.
        disposables += playhead.frameChanged.subscribe {
            animationMode.abort {
                frameTime = calculateFrameTime()
            }
        }
        disposables += loopingChanged.subscribe(stopWhenInactive)
        disposables += playhead.frameChanged.subscribe(stopWhenInactive)
        disposables += playhead.lengthChanged.subscribe(stopWhenInactive)
        disposables += slidingStartTime.changeEvent.mergeWith(_storyBoard.framesChanged).subscribe {
            frameTime = calculateFrameTime()
        }
        disposables += tweeningEnabledChanged.subscribe {
            animationMode.enableTweening(it)
        }

        // The initial mode is simulated, so the animator is built idle and only play() starts real
        // animation.
        animationMode.start()

        // The constructor flag decides whether sliding starts at once; the animator begins active.
        if (slidingEnabled) {
            startSliding()
        }
    }

    /**
     * Constructs an [Animator] from [AnimatorOptions] properties contained within it.
     *
     * @throws IllegalArgumentException if any range errors occur.
     */
    constructor(options: AnimatorOptions) : this(
        options.dwellRate,
        options.frame,
        options.loopingEnabled,
        options.playRate,
        options.slidingEnabled,
        options.slidingRate,
        options.startTime,
        options.storyBoard,
        options.coroutineContext ?: Dispatchers.Main,
        options.systemRefreshFlow ?: systemRefreshRateTimer(),
        options.tweeningEnabled,
        options.tweeningRate,
        options.frameTween,
    )

    /** Calculates the frame time for the current [playhead] position. */
    private fun calculateFrameTime(): FrameTime = FrameTime(
        startTime + _storyBoard.calculateTimeForFrame(playhead.frame),
        if (playhead.frame == length) null
        else startTime + _storyBoard.calculateTimeForFrame(playhead.frame + 1)
    )

    /**
     * Starts animating at the rate specified by [playRate]. Does nothing when already playing or
     * when the animator is not active.
     *
     * The `started` event is posted before the new [AnimatorMode] replaces the current one and is
     * started.
     */
    fun play() = when {
        // The new mode is built first and adopted only if it reports an active animation;
        // otherwise the current mode and sliding are left untouched.
        !isPlaying && isActive() -> {
            val newMode = AnimationAnimatorMode(this)

            when (newMode.isAnimationActive) {
                true -> {
                    startedSource.trigger(Unit)

                    // Sliding is suspended during playback so startTime does not shift under the
                    // playing frames; stop() restarts it.
                    stopSliding()

                    // The old mode is disposed before the swap, so its timers cannot drive the
                    // playhead once the new mode has started.
                    animationMode.dispose()

                    animationMode = newMode

                    newMode.start()
                }

                else -> Unit
            }
        }

        else -> Unit
    }

    /** Stops any animation items in progress and discards any pending events into the playhead. */
    fun stop() = when {
        // Only acts while playing; stop() on an idle or disposed animator does nothing, so no
        // stopped event fires.
        isPlaying -> {
            // stop the running timers
            animationMode.dispose()

            // remove (cancel) any delays
            setPauser(null)

            // apply the stop through the current mode's abort
            animationMode.abort {
                // dispatch the stopped event on the frame
                stoppedSource.trigger(Unit)

                // assign the new mode
                animationMode = SimulatedAnimatorMode(this)
                // The simulated mode is started inside abort, so it is already in place when
                // stopped listeners run.
                animationMode.start()

                // see if we need to start sliding
                if (isActive() && slidingEnabled) {
                    // tick the sliding clock forward and start sliding
                    slidingStartTime.slide()

                    // The start time is slid once before the loop restarts, to catch up on slides
                    // skipped during playback.
                    startSliding()
                }
            }
        }

        else -> Unit
    }

    /**
     * Delays the animation for the specified [duration].
     *
     * @param duration The length of the delay.
     * @throws IllegalArgumentException if the specified duration is negative.
     */
    fun delay(duration: TimeSpan) {
        // Zero is allowed and gives a delay that ends at once; only negative durations are
        // rejected.
        require(!duration.isNegative()) {
            "cannot delay for a negative duration, $duration."
        }

        // only delay while an animation is active
        if (animationMode.isAnimationActive) {
            // get the old timer; note that it could complete while the new one is around.
            val oldPauser = pauser

            // The new pauser is installed before the old one is cancelled, so a waiter in
            // awaitDelay sees the replacement when the old timeout ends, rather than finding no
            // pauser.
            setPauser(
                TimeoutCompletable(
                    duration = duration
                )
            )

            // stop the old timer since it has been replaced
            oldPauser?.cancel()
        }
    }

    /** Resumes delayed animation. */
    fun resume() {
        // end the timer
        pauser?.complete()

        // clear out the timer
        setPauser(null)
    }

    /**
     * Will await on the configured [pauser], if any.
     *
     * @returns true when we waited for the pauser, or false for immediate completion.
     */
    internal suspend fun awaitDelay(): Boolean = when {
        // nothing to wait on without a pauser
        pauser == null -> false
        else -> {
            // Loops because the pauser can be replaced by delay() while waiting; it keeps awaiting
            // the newest pauser until an await reports true or the pauser is cleared.
            do {
                val timeout = pauser

                val isCancelled = timeout == null || timeout.await()
            } while (!isCancelled)

            // Clearing the pauser after the wait fires the resumed event, because the animator
            // counted as delayed up to this point.
            setPauser(null)

            true
        }
    }

    /**
     * Will cancel the current pauser, if any.
     */
    internal fun cancelDelay() {
        pauser?.complete()

        setPauser(null)
    }

    /** Stops sliding, if any. */
    private fun stopSliding() {
        slidingJob?.cancel()
    }

    /** Starts sliding for the [Animator]. */
    private fun startSliding() {
        // Cancels any existing job first so that two sliding loops never run at once.
        slidingJob?.cancel()

        // The first wait is shortened by the time already elapsed since the last slide, so
        // restarting sliding keeps the slide cadence. For example, a 60 s rate with 45 s elapsed
        // waits 15 s, and no wait at all once 60 s or more have passed.
        slidingJob = mainScope.launch {
            // get the delay amount
            val delayAmount = slidingRate.duration - slidingStartTime.timeSinceSlide

            // check if we have a duration....
            if (delayAmount > Duration.ZERO) {
                // delay for the specific duration
                delay(delayAmount)
            }

            // Runs until slidingJob is cancelled or mainScope is cancelled by dispose; the slide
            // is skipped, not stopped, while an animation is active.
            while (true) {
                // only slide the start time while no animation is active
                if (!animationMode.isAnimationActive) {
                    slidingStartTime.slide()
                }

                // Read on every pass, so a changed slidingRate takes effect from the next wait.
                delay(slidingRate.inWholeMilliseconds)
            }
        }
    }

    /**
     * Slides the start time using the given [time] and [lastSlide], then restarts sliding.
     *
     * @param time The time to slide to, if any.
     * @param lastSlide The [Instant] of the last slide.
     */
    fun slideBy(time: Instant?, lastSlide: Instant) {
        slidingStartTime.slideBy(time, lastSlide)

        startSliding()
    }

    /**
     * Given the [time] returns the frame closest to it.
     *
     * @param time The time to find.
     * @param round The direction to round towards.
     * @return The frame based on the input [time].
     */
    fun findFrame(
        time: Instant,
        round: Round,
    ) = _storyBoard.findFrame(
        time.toEpochMilliseconds() - startTime.toEpochMilliseconds(),
        round
    )

    /**
     * Given a fraction [0.0, 1.0] returns the nearest frame.
     *
     * @param fraction The fraction to normalize.
     * @param round The direction to round towards.
     * @return The frame based on the input [fraction].
     */
    fun findFrame(
        fraction: Double,
        round: Round,
    ): Int {
        // get the total time span
        val frameIncrement = ((_storyBoard.frameCount - 1) * (fraction.coerceIn(0.0, 1.0)))

        // The increment is zero-based, so the +1 below maps it onto frames 1..frameCount. For
        // example, with 5 frames and fraction 0.5 the increment is 2.0, giving frame 3; fraction 0
        // gives frame 1 and fraction 1 gives frame 5.
        return when (round) {
            Round.DOWN -> frameIncrement.toInt()
            Round.UP -> ceil(frameIncrement).toInt()
            Round.NEAREST -> frameIncrement.roundToInt()
        } + 1
    }

    /**
     * Given a frame number returns its `Instant`, measured from [startTime].
     *
     * @param frame The frame, clamped to [1, length].
     * @return The [startTime] plus the time offset of the frame.
     */
    fun findTime(
        frame: Int,
    ): Instant = startTime + (_storyBoard.calculateTimeForFrame(
        frame.coerceIn(1, length)
    ))

    /** Provides a proxy for the [StoryBoard.calculateTimeForFrame]. */
    internal fun calculateTimeForFrame(frame: Int) =
        _storyBoard.calculateTimeForFrame(frame)

    /** Previews the next frame using the current [AnimatorMode]. */
    fun findNextFrame(): FramePreview? = animationMode.findNextFrame()

    /** Disposes the animator, cancelling its work and completing its events. */
    override fun dispose() {
        // The scope is cancelled first so the sliding loop and mode coroutines stop before the
        // event sources they write to are completed.
        mainScope.cancel()

        // clear out the disposables
        disposables.dispose()

        // stop any pending delay
        setPauser(null)

        // clear out the playhead
        playhead.complete()

        // stop sending frame updates
        frameChangingSource.complete()

        // stop sending on looping
        loopingChangedSource.complete()

        // stop sending sliding rate changes
        slidingRateSource.complete()

        // stop sending on sliding
        slidingStartTime.complete()
        slidingSource.complete()

        // stop starts
        startedSource.complete()

        // stop stops
        stoppedSource.complete()

        // bye bye rate change
        playRateSource.complete()

        // bye bye dwell rate
        dwellRateSource.complete()

        // bye bye time changes
        timeChangedSource.complete()

        // stop sending tweening changes
        tweeningRateSource.complete()
        tweeningEnabledSource.complete()

        // Kill the delay and resume
        delayedSource.complete()
        resumedSource.complete()

        // dispose the storyboard
        _storyBoard.dispose()
    }

    override fun activate() {
        // Sliding restarts only on a real inactive-to-active transition, so a repeated activate()
        // does not restart the sliding delay.
        if (!isActive()) {
            isActive = true

            // if we are sliding...
            if (slidingEnabled) {
                startSliding()
            }
        }
    }

    override fun deactivate() {
        isActive = false

        // stop() runs while isActive is already false, so it swaps the mode without restarting
        // sliding; stopSliding then cancels a loop left running while idle.
        stop()

        stopSliding()
    }
}
