/*
 * Builds SUN raster sources and layers for one raster layer type and drives a Pangea animator over
 * their frame times. setupLayer creates one source and layer per observed product and per future
 * product, and registers them in the inherited lists. attach binds an animator, sets its rates,
 * and mirrors its events into an AnimatorInfo state. configureAnimator waits until the sources are
 * ready. It then gathers recent observed and upcoming predicted times, thins them to the step
 * size, splits the two layers at the first predicted time, and builds a storyboard for the chosen
 * animation mode. The layerChanged flag links setupLayer to the next configureAnimator call, which
 * then moves the playhead.
 */
package com.weather.mapsdk.layers

import android.util.Log

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan

import java.text.DateFormat

import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Represents a Weather SUN raster layer.
 *
 * A TWCMapSDKRasterLayer instance is used to represent (a type of) raster layer that can be added, used, and removed
 * from a MapSDK's Pangea MapView (see TWCMapSDK).
 *
 * @property type the raster layer type
 */
class TWCMapSDKRasterLayer(val type: TWCMapSDKRasterLayerType) : TWCMapSDKLayer() {
    /**
     * Stays null until attach is called, so every animator use below is null-safe and is skipped
     * before attach.
     */
    private var animator: Animator? = null
    /**
     * Only read here to supply the default animation mode for configureAnimator.
     */
    private var mapView: TWCMapView? = null
    private var callback: AnimatorDataCallback? = null
    /**
     * Set by setupLayer or by configureAnimator's layerChanged argument, and cleared once
     * configureAnimator has moved the playhead; it asks for a playhead move after the next
     * storyboard rebuild.
     */
    private var layerChanged = false

    private val stateSource = createEventSource<AnimatorInfo>()
    /**
     * Every assignment to state goes through the event delegate bound to stateSource, which
     * stateChanged exposes read-only.
     */
    private var state by event(stateSource, AnimatorInfo())

    val animatorInfoState = MutableStateFlow<AnimatorInfo?>(null)
    val animatorProgressState = MutableStateFlow(0f)

    /**
     * Only the EventSource view of stateSource is exposed, so code outside this class can listen
     * to state changes but cannot emit them.
     */
    internal val stateChanged: EventSource<AnimatorInfo> get() = stateSource

    /**
     * Sets the callback that receives the times shown by the animator.
     *
     * Defined by AnimatorDataCallback interface.
     */
    fun setAnimatorDataCallback(callback : AnimatorDataCallback) {
        this.callback = callback
    }

    internal fun setMapViewReference(mapView: TWCMapView) {
        this.mapView = mapView
    }

    /**
     * Callback to implement on the app side, registered with setAnimatorDataCallback(AnimatorDataCallback).
     *
     * Receives the predicted and observed times used by the animator.
     */
    interface AnimatorDataCallback {
        fun onAnimatorDataCallback(animatorData: AnimatorData)
    }

    /**
     * calculates animator set up and sets story board and start position
     *
     */
    internal fun configureAnimator(
        layerInfo: TWCMapSDKRasterLayerType,
        currentSource: SunRasterSource?,
        currentLayer: RasterLayer?,
        futureSource: SunRasterSource?,
        futureLayer: RasterLayer?,
        animationMode: TWCMapSDKAnimationMode = mapView?.animationMode ?: TWCMapSDKAnimationMode.COMBINED,
        layerChanged: Boolean = false
    ) {
        // Each product group must either be empty or have a ready source; a non-empty group whose
        // source is null counts as not ready and falls to the log branch.
        if ((layerInfo.observedProducts().isNotEmpty() && currentSource?.isReady == true ||
                layerInfo.observedProducts().isEmpty()) &&
            (layerInfo.futureProducts().isNotEmpty() && futureSource?.isReady == true ||
                    layerInfo.futureProducts().isEmpty())
        ) {
            // Sliding is turned off before the storyboard is replaced.
            animator?.slidingEnabled = false
            val timeNow: Instant = currentTime
            val nowMillis = timeNow.toEpochMilliseconds()
            // time windows in milliseconds
            val observedFrameTime =
                layerInfo.looping().observedMinutes * 60000 + layerInfo.looping().observedStepSizeSeconds * 1000
            // Unlike the observed window, this one gets no extra step.
            val predictedFrameTime =
                layerInfo.looping().predictedMinutes * 60000

            if (layerChanged) {
                // A layer change with a zero-length window returns before any state or animator is
                // touched, so the flag stays as it was.
                if (observedFrameTime == 0 || predictedFrameTime == 0) {
                    return
                }
                this.layerChanged = true
            }
            var startTime: Instant? = null
            var endTime: Instant? = null
            var storyBoard = emptyList<FrameSpan>()
            var observedTimes: List<Instant>
            var frameSpanForObservedTimes: FrameSpan
            var predictedTimes: List<Instant> = emptyList()
            val frameSpanForPredictedTimes: FrameSpan
            val timesToBeViewed: MutableList<Long> = ArrayList()
            val timesToBeViewedPast: MutableList<Long> = ArrayList()
            val frameSpanForPauseTime: FrameSpan
            // Only DataTimeInstant entries count; a time is kept when it is no more than
            // observedFrameTime older than now.
            val sortedObservedTimes = currentSource?.currentSequence?.times?.mapNotNull { (it as? DataTimeInstant)?.instant }
                ?.filter {
                    nowMillis - it.toEpochMilliseconds() <= observedFrameTime
                }?.sorted() ?: emptyList()
            // Observed frames are thinned to the observed step size in milliseconds.
            observedTimes =
                filteredTimes(layerInfo, sortedObservedTimes, layerInfo.looping().observedStepSizeSeconds * 1000)

            val observedSpan = if (observedTimes.isNotEmpty()) TimeSpan(
                observedTimes.last().minus(
                    observedTimes.first()
                )
            ) else TimeSpan()
            // The observed span covers first to last observed time, or an empty TimeSpan when
            // there are no observed times.
            frameSpanForObservedTimes = FrameSpan(observedTimes.size, observedSpan)

            // Predicted times must lie between now and now plus the predicted window, with both
            // ends inclusive.
            predictedTimes = futureSource?.currentSequence?.times?.mapNotNull {
                (it as? DataTimeInstant)?.instant
            }?.filter {
                it.toEpochMilliseconds() - nowMillis <= predictedFrameTime &&
                        it.toEpochMilliseconds() - nowMillis >= 0
            }?.sorted() ?: emptyList()
            val finalPredictedTimes: MutableList<Instant> = ArrayList()
            // With no observed data, every predicted time after DISTANT_PAST passes. Otherwise a
            // predicted time must be later than the newest observed time before thinning, and
            // later than now, so the two lists never overlap.
            if (sortedObservedTimes.isEmpty()) {

                for (t in predictedTimes) {
                    if (t > Instant.DISTANT_PAST) {
                        finalPredictedTimes.add(t)
                    }
                }
            } else {
                for (t in predictedTimes) {
                    if (t > sortedObservedTimes.last() && t > timeNow) {
                        finalPredictedTimes.add(t)
                    }
                }
            }

            predictedTimes = filteredTimes(
                layerInfo,
                finalPredictedTimes,
                layerInfo.looping().predictedStepSizeSeconds * 1000
            )
            // The first predicted time splits the two layers: the future layer shows from that
            // time on, and the current layer shows up to 1 ms before it, so no time belongs to
            // both.
            predictedTimes.firstOrNull()?.let { time ->
                futureLayer?.timeRange = ComparableRange(time, Instant.DISTANT_FUTURE)
                currentLayer?.timeRange =
                    ComparableRange(
                        Instant.DISTANT_PAST,
                        time.minus(1.toDuration(DurationUnit.MILLISECONDS))
                    )
            }
            // The pause span is the gap from the last observed frame to the first predicted frame;
            // it has zero frames, so it adds time to the storyboard without adding frames.
            val pauseTimeSpan = if (observedTimes.isNotEmpty() && predictedTimes.isNotEmpty()) TimeSpan(
                predictedTimes.first().minus(
                    observedTimes.last()
                )
            ) else TimeSpan()
            frameSpanForPauseTime = FrameSpan(0, pauseTimeSpan)
            val predictedSpan = if (predictedTimes.isNotEmpty()) TimeSpan(
                predictedTimes.last().minus(
                    predictedTimes.first()
                )
            ) else TimeSpan()
            frameSpanForPredictedTimes =
                FrameSpan(predictedTimes.size, predictedSpan)

            // The storyboard depends on which lists are non-empty, and on animationMode only when
            // both are. COMBINED plays observed, then pause, then predicted, and is the only
            // three-span layout.
            if (observedTimes.isNotEmpty() && predictedTimes.isNotEmpty()) {
                // for both observed and predicted data
                when (animationMode) {
                    TWCMapSDKAnimationMode.PAST -> {
                        startTime = observedTimes.first()
                        storyBoard = listOf(frameSpanForObservedTimes)
                        endTime = observedTimes.last()
                        for (t in observedTimes) {
                            timesToBeViewedPast.add(t.toEpochMilliseconds())
                        }
                    }

                    TWCMapSDKAnimationMode.FUTURE -> {
                        startTime = predictedTimes.first()
                        storyBoard = listOf(frameSpanForPredictedTimes)
                        endTime = predictedTimes.first()
                        for (t in predictedTimes) {
                            timesToBeViewed.add(t.toEpochMilliseconds())
                        }
                    }

                    TWCMapSDKAnimationMode.COMBINED -> {
                        startTime = observedTimes.first()
                        storyBoard = listOf(
                            frameSpanForObservedTimes,
                            frameSpanForPauseTime,
                            frameSpanForPredictedTimes
                        )
                        endTime = observedTimes.last()
                        for (t in predictedTimes) {
                            timesToBeViewed.add(t.toEpochMilliseconds())
                        }
                        for (t in observedTimes) {
                            timesToBeViewedPast.add(t.toEpochMilliseconds())
                        }
                    }
                }

            } else if (observedTimes.isEmpty() && predictedTimes.isNotEmpty()) {
                // only predicted data
                startTime = predictedTimes.first()
                storyBoard = listOf(frameSpanForPredictedTimes)
                endTime = predictedTimes.first()
                for (t in predictedTimes) {
                    timesToBeViewed.add(t.toEpochMilliseconds())
                }
            } else if (observedTimes.isNotEmpty()) {
                // only for observed data
                Log.e("ObsSizeMapSDK", observedTimes.size.toString())
                startTime = observedTimes.first()
                storyBoard = listOf(frameSpanForObservedTimes)
                endTime = observedTimes.last()
                for (t in observedTimes) {
                    timesToBeViewedPast.add(t.toEpochMilliseconds())
                }
            }
            // The callback fires on every ready pass, even when both lists are empty, with
            // predicted times first and observed times second.
            callback?.onAnimatorDataCallback(AnimatorData(timesToBeViewed, timesToBeViewedPast))
            // The animator keeps its old start time and storyboard when no times were found.
            if (startTime != null && storyBoard.isNotEmpty()) {
                // sets the animator's start time and story board
                animator?.startTime = startTime
                animator?.storyBoard = storyBoard

            }
            var frame: Int? = null
            // The playhead is only moved after a layer change; the flag is cleared first, so a
            // missing frame does not cause a retry on the next call.
            if (endTime != null && this.layerChanged) {
                this.layerChanged = false
                // In PAST and COMBINED mode endTime is the last observed time, so the playhead
                // lands on the frame nearest to it.
                frame = animator?.findFrame(endTime, Round.NEAREST)

                if (frame == null) {
                    return
                }

                animator?.playhead?.move(frame)
            }

        } else {
            // When the sources are not ready, nothing changes and the pass is only logged at Info
            // level.
            val message = "MapAnimation -> Not ready " + layerInfo.displayName()
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i(
                    "MapSDKv2",
                    TWCMapSDKRasterLayer::class.java.simpleName + ": " + message
                )
            }
        }
    }

    /**
     * Marks the layer as changed so the next configureAnimator moves the playhead. Throws
     * TWCMapException when the SDK is not authenticated or when the SUN API key or product set is
     * missing, before any source is built.
     */
    override fun setupLayer(): List<RasterLayer> {
        layerChanged = true
        val layers = ArrayList<RasterLayer>()
        val sources = ArrayList<SunRasterSource>()
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        } else {
            // The cast assumes the holder entry for MapOptions is a MapOptions instance; any other
            // value throws ClassCastException.
            val options = TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions
            val apiKey = options.sunApiKey ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
            val productSet = options.sunProductSet ?: throw TWCMapException("Missing required SUN PRODUCT SET to add or remove layers.")


            for (product in type.observedProducts()) {
                val source = SunRasterSource(
                    product,
                    productSet,
                    apiKey,
                    TWCMapSDK.httpClient,
                    type.options()
                )

                // The obs_ prefix lets isObservedLayer recognise these layers later.
                val layerId = createObservedLayerId(product, type)
                val layer = RasterLayer(source, true, layerId, 0.9)
                sources.add(source)
                layers.add(layer)
            }


            for (product in type.futureProducts()) {
                val source = SunRasterSource(
                    product,
                    productSet,
                    apiKey,
                    TWCMapSDK.httpClient,
                    type.options()
                )

                // Each future source is added to the source list before its layer is built.
                sources.add(source)

                // Only RadarFcst24hr replaces the default sequence choice. On each source change
                // it selects the first sequence with enough frames at or after now, and leaves the
                // current sequence in place when none qualifies.
                if (type == TWCMapSDKRasterLayerType.RadarFcst24hr) {

                    // picks the first sequence with enough future frames
                    source.changed += {
                        for (seq in source.sequences) {
                            // Frames per window times five, using integer division. Example: 120
                            // predicted minutes with a 600 s step give 120 / 10 * 5 = 60 frames.
                            val nFrames = type.looping().predictedMinutes / (type.looping().predictedStepSizeSeconds / 60) * 5

                            // Entries that are not DataTimeInstant are dropped from the count.
                            val futureTimes = seq.times.filter { ((it as? DataTimeInstant)?.instant ?: return@filter false) >= currentTime }
                            if (futureTimes.size >= nFrames) {
                                source.setCurrentSequence(seq)
                                break
                            }
                        }
                    }

                }

                val layerId = createFutureLayerId(product, type)
                val layer = RasterLayer(source, true, layerId, 0.9)
                layers.add(layer)


            }

            // The inherited lists keep the sources and layers, and the caller receives only the
            // layers.
            pangeaSources.addAll(sources)
            pangeaLayers.addAll(layers)
        }

        return layers
    }

    // layer ids are prefixed to tell observed and future layers apart
    companion object {
        /**
         * Example: product "p" with a layer type whose name is RadarFcst24hr gives
         * "obs_p_RadarFcst24hr".
         */
        internal fun createObservedLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType): String {
            return "obs_${productKey}_${layerType.name}"
        }

        /**
         * Same format as the observed id, but with the fut_ prefix.
         */
        internal fun createFutureLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType): String {
            return "fut_${productKey}_${layerType.name}"
        }

        internal fun isObservedLayer(id: String): Boolean {
            return id.startsWith("obs_")
        }

        internal fun isFutureLayer(id: String): Boolean {
            return id.startsWith("fut_")
        }
    }
    /**
     * Nothing is released here; sources and layers stay in the inherited lists.
     */
    override fun clear() {
    }

    /**
     * Stores the animator and gives it a fixed 150 ms play rate. It keeps any existing dwell rate,
     * falling back to 150 ms, and seeds state from the animator's current time and frame. Its
     * listeners then keep state in step with the animator.
     */
    internal fun attach(animator: Animator, dateFormat: DateFormat) {
        this.animator = animator

        animator.playRate = TimeSpan(milliseconds = 150L)

        val dwell = animator.dwellRate?.totalMilliseconds?.toLong() ?: 150L
        animator.dwellRate = TimeSpan(milliseconds = dwell)

        animator.slidingEnabled = false

        // frameCount leaves out the frames of the second storyboard span, which in COMBINED mode
        // is the zero-frame pause.
        state = state.copy(
            timeText = dateFormat.format(animator.time.toEpochMilliseconds()),
            time = animator.time.toEpochMilliseconds(),
            frameNumber = calculateDisplayFrame(animator.playhead.frame, animator.storyBoard),
            frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames ?: 0),
            progress = frameToProgress(animator.playhead.frame, animator.storyBoard),
            sourceType = AnimatorInfoStateSourceType.ATTACH
        )

        // Two copies are made, so listeners see the new text before time and sourceType change.
        animator.timeChanged += {
            state = state.copy(timeText = dateFormat.format(it.time.toEpochMilliseconds()))
            state = state.copy(time = it.time.toEpochMilliseconds(), sourceType = AnimatorInfoStateSourceType.TIME_CHANGED)
        }

        animator.frameChanged += {
            state = state.copy(
                timeText = dateFormat.format(animator.time.toEpochMilliseconds()),
                time = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(it, animator.storyBoard),
                progress = frameToProgress(it, animator.storyBoard),
                sourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }

        // The frame count is recomputed from the new length, again minus the second span's frames.
        animator.playhead.lengthChanged += {
            state = state.copy(frameCount = it - (animator.storyBoard.getOrNull(1)?.frames ?: 0), sourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED)
        }

        // A null dwell rate leaves the stored dwellMillis unchanged.
        animator.dwellRateChanged += {
            it?.let { dwellRate ->
                state = state.copy(dwellMillis = dwellRate.inWholeMilliseconds)
            }
        }

        animator.started += {
            state = state.copy(isPlaying = true, sourceType = AnimatorInfoStateSourceType.STARTED)
        }

        animator.stopped += {
            state = state.copy(isPlaying = false, sourceType = AnimatorInfoStateSourceType.STOPPED)
        }



        // state lives on the layer, so a layer that was playing before a new attach resumes play
        // on the new animator.
        if (state.isPlaying) animator.play()
    }

    /**
     * Keeps the first time, then each time at least stepSize ms after the last one kept. Example:
     * 0, 2, 5, 6 and 10 minutes with a 5-minute step keep 0, 5 and 10. Input is expected in
     * ascending order.
     */
    private fun filteredTimes(
        type: TWCMapSDKRasterLayerType,
        times: List<Instant>,
        stepSize: Int
    ): List<Instant> {
        val filteredTimes: MutableList<Instant> = ArrayList()
        var lastTimeAdded: Instant? = null
        for (t in times) {
            if (t == times.first()) {
                filteredTimes.add(times.first())
                lastTimeAdded = times.first()
            } else if (kotlin.math.abs((lastTimeAdded?.toEpochMilliseconds()
                    ?: 0L) - t.toEpochMilliseconds()) >= stepSize
            ) {
                filteredTimes.add(t)
                lastTimeAdded = t
            }
        }
        // A non-empty input always keeps its first time, so the fallback only returns an empty
        // input as is.
        return if (filteredTimes.isNotEmpty()) filteredTimes else times
    }

    private fun frameToProgress(frame: Int, storyBoard: List<FrameSpan>): Float {
        // Progress is computed only for the 3-span COMBINED storyboard. Any other size yields 0.
        if (storyBoard.size != 3) return 0f
        // lastFrame builds the running total of frames, so the first span whose total reaches
        // frame is the one that contains it.
        var lastFrame = 0

        storyBoard.forEachIndexed { index, frameSpan ->
            val diff = frame - lastFrame

            lastFrame += frameSpan.frames

            if (frame <= lastFrame) {
                return when (index) {
                    // Observed frames map onto 0..0.5. Example: with 10 frames, frame 1 gives 0
                    // and frame 10 gives 9 / 9 / 2 = 0.5.
                    0 -> (diff - 1f) / (frameSpan.frames - 1f) / 2f
                    // Span 2, the predicted frames, maps onto 0.5..1. Example: with 10 frames in it,
                    // the 5th frame of the span gives 5 / 10 / 2 + 0.5 = 0.75.
                    2 -> (diff.toFloat() / frameSpan.frames) / 2f + .5f
                    else -> .5f
                }
            }
        }

        // A frame beyond every span gives 0.
        return 0f
    }

    /**
     * Only a four-span storyboard is remapped: frames in span 1 collapse onto the end of span 0,
     * and later frames shift back by span 1's frame count. Any other storyboard returns frame
     * unchanged.
     */
    private fun calculateDisplayFrame(frame: Int, storyBoard: List<FrameSpan>): Int {
        var lastFrame = 0

        if (storyBoard.size == 4) {
            storyBoard.forEachIndexed { index, frameSpan ->
                val diff = frame - lastFrame

                lastFrame += frameSpan.frames

                if (frame <= lastFrame) {
                    return when (index) {
                        0 -> frame
                        1 -> frame - diff
                        else -> frame - storyBoard[1].frames
                    }
                }
            }
        }

        return frame
    }
}
