/*
 * Shows one local radar site on the map as an observed SUN raster layer, plus a rotating sweep arm
 * overlay and a site icon overlay, and drives the viewport's shared animator. setupLayer builds
 * the layers, and init(mapboxViewport) must run next, because the marker, zoom, frame and animator
 * code all read the lateinit viewport. Changes in the local or national sources call
 * configureAnimator. It builds an AnimationConfig off the main thread for national-only,
 * local-plus-national or local-only animation. It then applies that config to the animator,
 * reports the times to the parent's callback and re-attaches. Each new AnimatorInfo state flows
 * through stateChanged to the parent's state holders and sets the national radar's opacity.
 * isActive switches the source's time filter and the sweep arm, and clear tears down the scope and
 * observers.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import androidx.annotation.DrawableRes
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.fromKilometers
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.transition.DoubleTransition
import com.weather.pangea.transition.KeyFrame
import com.weather.pangea.transition.Transition
import com.weather.pangea.visual.Anchor
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.text.DateFormat
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Local Radar Layer
 *
 */
class LocalRadarLayer(
    private val context: Context,
    val localRadar: LocalRadarData,
    val nRadar: TWCMapSDKRasterLayer?,
    nationalSweepArmImage: SweepArmImageType?,
    tintColor: String?
    ) : TWCMapSDKLayer() {

    /**
     * Read-only view of stateSource. state is backed by the event delegate over stateSource, and
     * stateChange subscribes here to react to the AnimatorInfo values it emits.
     */
    internal val stateChanged: EventSource<AnimatorInfo>
        get() = stateSource
    private val stateSource = createEventSource<AnimatorInfo>()
    /**
     * Starts as a default AnimatorInfo and is only ever replaced by copies built in attach and its
     * handlers.
     */
    private var state: AnimatorInfo by event(stateSource, AnimatorInfo())
    /**
     * Activating starts or resumes the sweep arm and gives the first observed source
     * timeRangeFilter, which is the pass-through once setupLayer has run. It shows the national
     * radar at the user's opacity only in FUTURE mode and hides it otherwise, so it does not cover
     * the local frames. Deactivating hides the arm, filters the source down to no times and gives
     * the national radar the user's opacity back. The casts require parentLayer to be a
     * TWCMapSDKLocalRadarLayer.
     */
    internal var isActive = false
        set(value) {
            field = value
            if (value) {
                rotateSweepingArm()
                // The list is empty before setupLayer, and then no filter is set.
                observedSources.firstOrNull()?.filter = timeRangeFilter
                nRadar?.let {
                    if ((parentLayer as TWCMapSDKLocalRadarLayer).animationMode == TWCMapSDKAnimationMode.FUTURE) {
                        it.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
                    } else {
                        it.opacity = 0.0
                    }
                }
            } else {
                hideSweepingArm()
                observedSources.firstOrNull()?.filter = emptyTimesFilter
                nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
            }
        }
    /**
     * Main-thread scope with a SupervisorJob, so one failed configureAnimator launch does not
     * cancel the others. clear cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * One result of the handle* builders. The two times are null when there is nothing to animate,
     * storyBoard holds the frame spans for the animator, and the two lists hold epoch milliseconds
     * for the application callback.
     */
    internal data class AnimationConfig(
        val startTime: Instant?,
        val currTime: Instant?,
        val storyBoard: List<FrameSpan>,
        val observedForCallback: List<Long>,
        val futureForCallback: List<Long>
    )

    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, and this
     * includes a configureAnimator run fired by a source change.
     */
    internal lateinit var mapboxViewport: MapboxViewport
    /**
     * Only its observedMinutes is read, to size the validity window of the observed source in
     * setupLayer.
     */
    private val radarObservedLooping = TWCLooping(120, 0, 300, 0)

    /**
     * Assigned in setupLayer, and the same instance is also stored in observedLayers and
     * pangeaLayers.
     */
    internal lateinit var layer: RasterLayer

    /**
     * setupLayer adds exactly one entry to each list, and the rest of the code mostly reads them
     * through firstOrNull.
     */
    private val observedSources = mutableListOf<SunRasterSource>()
    private val observedLayers = mutableListOf<RasterLayer>()

    private var radarImageMarker: ImageMarker? = null
    private var sweepArmMarker: ImageMarker? = null
    private var frameChangedListener: Disposable? = null

    /**
     * Swapped onto the source while inactive, so it offers no times to animate or draw.
     */
    private val emptyTimesFilter: (List<DataTime>) -> List<DataTime> = { listOf() }
    // Set on the source in setupLayer, then replaced there by a pass-through filter used once active
    private var timeRangeFilter: (List<DataTime>) -> List<DataTime> = { listOf() }

    /**
     * Random ids give each instance its own overlay sources.
     */
    private val radarMarkerOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    private val sweepArmOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    /**
     * When tintColor is null or empty, the national sweep arm resource is decoded if one is given,
     * and the white default otherwise. When a tint is given, the white default is tinted. The
     * width of this bitmap is the reference width in scaleSweepArmLength.
     */
    private val sweepingArmImage =
        if (tintColor.isNullOrEmpty()) {
        nationalSweepArmImage?.let {
        BitmapFactory.decodeResource(context.resources, it.resourceId)
        } ?: BitmapFactory.decodeResource(context.resources, R.drawable.local_radar_sweep_arm_white)
        } else {
        getTintedBitmap(context, R.drawable.local_radar_sweep_arm_white, tintColor)
        }

    /**
     * Recomputed on every zoom. It only reaches the marker when a new style is built, which
     * happens on the next transition tick, frame change or hide.
     */
    private var currentScale = 1.0
    /**
     * Duration of one full 0 to 360 degree turn of the arm.
     */
    private var sweepArmSeconds = 10L
    private var zoomObserver: Disposable? = null
    private var animator: Animator? = null
    private var timesChangedObserver: Disposable? = null
    /**
     * One subscription per national source, created in setupLayer and disposed in clear.
     */
    private var nationalTimesObservers: List<Disposable>? = null
    // The animator handlers and the state subscriber of the last attach
    private var attachDisposables = CompositeDisposable()

    /**
     * Draws the decoded resource onto a new ARGB_8888 bitmap of the same size through an SRC_IN
     * color filter. Every pixel keeps its own alpha but takes the tint's color. For example
     * "#FF0000" gives a red arm with the original transparent areas. A string that
     * Color.parseColor rejects falls back to the fixed dark gray.
     */
    fun getTintedBitmap(context: Context, @DrawableRes resourceId: Int, colorHex: String): Bitmap {
        val source = BitmapFactory.decodeResource(context.resources,resourceId)
        val tintColor = try {
            Color.parseColor(colorHex)
        } catch (e: IllegalArgumentException) {
            Color.parseColor("#111111")
        }
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        return result
    }

    /**
     * Drives the arm's rotation. rotateSweepingArm creates it once and later only resumes it,
     * while hideSweepingArm stops it.
     */
    private var transition: Transition? = null

    /**
     * Will observe the provided animator when it has changed
     */
    internal fun attach(animator: Animator, dateFormat:DateFormat) {
        this.animator = animator
        // updateUIAndCallback calls attach after every applied config. Disposing first keeps
        // handlers from piling up and each state change from being published several times.
        attachDisposables.dispose()
        attachDisposables = CompositeDisposable()
        // Subscribes the parent-state mirror into the fresh composite before the ATTACH snapshot
        // below is assigned, so that snapshot is also passed on.
        stateChange()
        animator.apply {
            // Play rate is fixed at 150 ms. The dwell rate keeps the animator's current value, or
            // 150 ms when it has none.
            playRate = TimeSpan(milliseconds = 150)
            dwellRate = TimeSpan(milliseconds = dwellRate?.totalMilliseconds?.toLong() ?: 150L)
            slidingEnabled = false

            // frameCount is the animator length minus the frames of the second storyboard span, if
            // there is one. With a length of 30 and a second span of 2 frames, it is 28.
            state = state.copy(
                timeText = dateFormat.format(time.toEpochMilliseconds()),
                time = time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(playhead.frame, storyBoard),
                frameCount = length - (storyBoard.getOrNull(1)?.frames ?: 0),
                progress = frameToProgress(playhead.frame,storyBoard),
                sourceType = AnimatorInfoStateSourceType.ATTACH
            )
            // The handlers of an earlier attach were disposed above, so only these fire.
            attachDisposables += timeChanged.subscribe {
                // Only the time fields change here. Frame number and progress follow frameChanged.
                val timeText = dateFormat.format(it.time.toEpochMilliseconds())
                state = state.copy(
                    timeText = timeText,
                    time = it.time.toEpochMilliseconds(),
                    sourceType = AnimatorInfoStateSourceType.TIME_CHANGED
                    )
            }
            // Reads the animator's current time rather than the event value, so the text matches
            // the frame that was just shown.
            attachDisposables += frameChanged.subscribe { frame ->
                val timeText = dateFormat.format(time.toEpochMilliseconds())
                state = state.copy(
                    timeText = timeText,
                    time = time.toEpochMilliseconds(),
                    frameNumber = calculateDisplayFrame(frame, storyBoard),
                    progress = frameToProgress(frame,storyBoard),
                    sourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
                )
            }
            // Applies the same rule as the ATTACH snapshot, using the new length in place of the
            // animator's length.
            attachDisposables += playhead.lengthChanged.subscribe {
                state = state.copy(
                    frameCount = it - (storyBoard.getOrNull(1)?.frames
                        ?: 0),
                        sourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED
                )
            }
            // A null dwell is ignored. Otherwise dwellMillis is updated with sourceType EMPTY.
            attachDisposables += dwellRateChanged.subscribe {
                it?.inWholeMilliseconds?.let { millis ->
                    state = state.copy(
                        dwellMillis = millis,
                        sourceType = AnimatorInfoStateSourceType.EMPTY
                    )
                }
            }
            attachDisposables += started.subscribe {
                state = state.copy(
                    isPlaying = true,
                    sourceType = AnimatorInfoStateSourceType.STARTED
                )
            }
            attachDisposables += stopped.subscribe {
                state = state.copy(
                    isPlaying = false,
                    sourceType = AnimatorInfoStateSourceType.STOPPED
                )
            }
            // Calls play() again when the published state says the animation was playing, so
            // re-attaching after a new storyboard keeps it running.
            if(state.isPlaying) { play() }
        }
    }

    /**
     * Convert a frame index into a progress (0.0 to 1.0) given a
     * list of frame spans
     */
    private fun frameToProgress( frame: Int, spans:List<FrameSpan>): Float {
            // Three-span storyboards from handleLocalRadarAndNationalRadar and all single-span
            // ones map to 0. For each span, lastFrame is the cumulative end frame and frameInSpan
            // is the offset from that span's start. With spans [10, 0, 6, 0], frame 1 gives 0, and
            // frame 10 gives 9/9/2 = 0.5. Frame 13 falls in span 2 with offset 3 and gives 0.5 +
            // 3/6/2 = 0.75, and frame 16 gives 1.0.
            return when(spans.count()) {
                //Only a story board of four frame spans is mapped to a progress
                4->{
                    var lastFrame = 0
                    for((idx, span) in spans.withIndex() ){
                          val frameInSpan = frame - lastFrame
                          lastFrame += span.frames
                        if( frame <= lastFrame ) {
                              return when(idx) {
                                  //First span covers the first half
                                  0-> {
                                      val domain = span.frames - 1
                                      return (frameInSpan - 1).toFloat() / domain / 2
                                  }
                                   //The predicted span covers the second half
                                   2-> {
                                       return 0.5f + (frameInSpan).toFloat() / span.frames / 2
                                   }
                                else->{
                                   0.5f
                                }
                              }
                          }
                    }
                    // Reached only when the frame lies past the end of all four spans.
                    0.0f
                }
                else->0.0f
            }
    }

    /**
     * Convert an absolute frame index into a display frame accounting for the positions of
     * the [FrameSpan] list
    */
    private fun calculateDisplayFrame(frame:Int,spans:List<FrameSpan>): Int{
        // With spans [10, 2, 6, 0], frame 5 stays 5. Frame 11 lies in span 1 at offset 1 and shows
        // as 10, the last frame of span 0. Frame 15 lies in span 2 and shows as 15 - 2 = 13. Any
        // other span count returns the frame unchanged.
        return  when(spans.count()) {
                //Only a story board of four frame spans is adjusted
                4->{
                    var lastFrame = 0
                    for( (idx,span) in spans.withIndex()){
                        val frameInSpan = frame - lastFrame
                        lastFrame += span.frames
                        if(frame <= lastFrame){
                            return when(idx){
                                //First span: frame as is
                                0->frame
                                //Second span: clamp to the end of the first span
                                1->frame - frameInSpan
                                //Later spans: skip the frames of the second span
                                else->{
                                    frame - spans[1].frames
                                }
                            }
                        }
                    }
                    // A frame past the end of all spans is returned unchanged.
                    frame
                }
            else-> frame
        }
    }

    /**
     * Throws TWCMapException when the SDK is not authenticated or MapOptions has no SUN API key,
     * before anything is added. It adds to the inherited lists in this order: the observed raster
     * layer, the sweep arm overlay and the radar icon overlay. The observed source is registered
     * too, and the sweep arm source follows later in initSweepArm.
     */
    override fun setupLayer(): List<Layer> {
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }
        val apiKey = (TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions).sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        // The validity reaches observedMinutes back and nothing forward.
        SunRasterSourceOptions().apply {
            id = localRadar.layerId
            validity = Validity(
                TimeSpan(minutes = radarObservedLooping.observedMinutes.toLong()),
                TimeSpan.ZERO
            )
        }.also { options ->
            val source = SunRasterSource(objectId = localRadar.layerId, id = "priradSiteRadarRefl", apiKey = apiKey, httpClient = TWCMapSDK.httpClient, options = options)
            observedSources.add(source)
            layer = RasterLayer(source = source).apply {
                slidingEnabled = false
            }
            // The order matters. The source first gets the current empty filter, so it shows
            // nothing until isActive is set. Only afterwards does timeRangeFilter become the
            // pass-through that activation installs.
            source.filter = timeRangeFilter
            timeRangeFilter = { dataTimes -> dataTimes }
            layer.apply {
                // The cast requires the parent to be set as a TWCMapSDKLocalRadarLayer by the time
                // setupLayer runs.
                opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
            }
            // Any change in the local source, or in any national source, recomputes the whole
            // animation config.
            timesChangedObserver = source.changed.subscribe {
                configureAnimator()
            }
            nationalTimesObservers = nRadar?.pangeaSources?.map { nrSource ->
                nrSource.changed.subscribe {
                    configureAnimator()
                }
            }
            pangeaSources.add(source)
            pangeaLayers.add(layer)
            observedLayers.add(layer)
        }


        OverlayLayer(overlaySource = sweepArmOverlaySource).also {
            pangeaLayers.add(it)
        }

        OverlayLayer(overlaySource = radarMarkerOverlaySource).also {
            it.opacity = 1.0
            pangeaLayers.add(it)
        }

        return pangeaLayers
    }

    /**
     * Picks the online or offline icon from the site's status and does nothing when that icon is
     * null. The bitmap is registered in the viewport images under layerId, and the style refers to
     * it by the same id. The marker's feature carries the LocalRadarData under the key
     * "LocalRadarLayer".
     */
    private fun initLocalRadarIconImage() {

        val point = GeoPoint(longitude = localRadar.longitude, latitude = localRadar.latitude)

        val radarConfigIcon = if (localRadar.isOnline) {
            localRadar.onlineIcon
        } else {
            localRadar.offlineIcon
        }

        radarConfigIcon?.let { radarBitmap ->
            with(ImageStyleOptions().withSource(localRadar.layerId)) {
                val style = ImageStyle(this)
                radarImageMarker = ImageMarker(point, OverlayOptions().withStyle(style))

                val map = mapOf(Pair("LocalRadarLayer", localRadar))
                val feature = PointFeature(point, map)
                radarImageMarker?.feature = feature

                mapboxViewport.images.add(localRadar.layerId, Image(radarBitmap))
                radarImageMarker?.let { marker ->
                    radarMarkerOverlaySource.add(marker)
                }
            }
        }
    }

    /**
     * The order matters. The viewport must be stored before the markers are built, the arm starts
     * hidden until isActive turns it on, and it is scaled to the current zoom before the observers
     * start.
     */
    internal fun init(mapboxViewport: MapboxViewport) {

        this.mapboxViewport = mapboxViewport

        initLocalRadarIconImage()
        initSweepArm()
        hideSweepingArm()
        scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        setZoomObserver()
        handleFrameChange()
    }

    private fun setZoomObserver() {
        // Only updates currentScale. The marker picks it up when its next style is built.
        zoomObserver = mapboxViewport.zoomed.subscribe {
            scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        }
    }

    /**
     * While the animator plays, each frame hides the arm. When frames change without playback, the
     * arm is shown again at its last rotation and the transition resumes, but only when
     * parentLayer is null.
     */
    private fun handleFrameChange() {
        frameChangedListener = mapboxViewport.animator.frameChanged.subscribe {
            if (mapboxViewport.animator.isPlaying) {
                hideSweepingArm()
            } else {
                Log.e("LocalRadar-FrameChange", "true")

                if (parentLayer == null)
                {
                    val imageStyleOptions = ImageStyleOptions()
                        .withSource("SweepingArmImage" + localRadar.siteId)
                        .withAnchor(Anchor.BOTTOM_LEFT)
                        .withScale(currentScale)
                        .withRotation(sweepArmMarker?.style?.rotation ?: 0.0)
                        .withOpacity(1.0)

                    val style = ImageStyle(imageStyleOptions)
                    sweepArmMarker?.style = style
                    transition?.resume()
                }
            }
        }
    }

    /**
     * Registers the arm bitmap under "SweepingArmImage" plus the site id, which is the same key
     * every later style uses. The marker is anchored bottom-left at the radar site, so the
     * rotation from the styles turns the arm around the site. The overlay source is added to
     * pangeaSources here rather than in setupLayer.
     */
    private fun initSweepArm() {
        val imageStyleOptions = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)

        val style = ImageStyle(imageStyleOptions)
        with(mapboxViewport) {
            images.add("SweepingArmImage" + localRadar.siteId,
                Image(sweepingArmImage))
        }

        val point = GeoPoint(
            longitude = localRadar.longitude,
            latitude = localRadar.latitude
        )
        val marker = ImageMarker(point, OverlayOptions().withStyle(style))
        sweepArmMarker = marker
        sweepArmOverlaySource.add(marker)
        pangeaSources.add(sweepArmOverlaySource)
    }

    /**
     * Returns true if observed layers and sources exist and every observed source has loaded its times
     */
    private fun finishedLoadingTimes(): Boolean {
        if (observedLayers.isEmpty() || observedSources.isEmpty()) {
            return false
        }
        observedSources.forEach {
            it.currentSequence?.times ?: return false
        }
        return true
    }

    /**
     * One zero-frame span, null times and empty callback lists. updateUIAndCallback returns early
     * for this config, so the animator is left as it was.
     */
    private fun getEmptyAnimationConfig(): AnimationConfig {
        return AnimationConfig(
            startTime = null,
            currTime = null,
            storyBoard =  listOf(FrameSpan(0, TimeSpan())),
            observedForCallback = emptyList(),
            futureForCallback = emptyList()
        )
    }

    /**
     * Animates the local site's observed times, followed by the national radar's predicted times.
     * Observed frames are the latest 24 local times, at least 5 minutes apart. Predicted frames
     * are national future times from now up to predictedMinutes ahead that are later than both now
     * and the last local time in source order. They are then thinned by the predicted step size.
     */
    private fun handleLocalRadarAndNationalRadar(currentTime: Instant): AnimationConfig {
        if (!finishedLoadingTimes()) {
            return getEmptyAnimationConfig()
        }

        val observedAvailableTimes = observedSources.mapNotNull {
            it.currentSequence?.times?.mapNotNull { dataTime ->
                (dataTime as? DataTimeInstant)?.instant
            }
        }.flatten()

        // Returns from the whole function when no observed time survives.
        val observedAnimationTimes = getLatest24EntryForObserved(observedAvailableTimes).ifEmpty {
            return getEmptyAnimationConfig()
        }
        val allObservedForCallback = observedAnimationTimes.map { it.toEpochMilliseconds()  }

        val observedAnimationLength =
            if (observedAnimationTimes.isNotEmpty()) TimeSpan(observedAnimationTimes.last() - observedAnimationTimes.first())
            else TimeSpan()
        val observedFrameSpan = FrameSpan(observedAnimationTimes.size, observedAnimationLength)

        val nationalFutureLayers = nRadar?.pangeaLayers?.filter { layer ->
            TWCMapSDKRasterLayer.isFutureLayer(layer.id)
        }
        val nationalFutureSource =
            (nationalFutureLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
        val nationalFutureLayer = nationalFutureLayers?.firstOrNull() as? RasterLayer

        val predictedMilliSeconds = 60000 * TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes
        val nationalFutureAvailableTimes = nationalFutureSource?.currentSequence?.times?.mapNotNull { dataTime ->
            (dataTime as? DataTimeInstant)?.instant
        }.orEmpty()

        val nationalPredictedAnimationTimes =
            nationalFutureAvailableTimes.filter { time ->
                time.toEpochMilliseconds() - currentTime.toEpochMilliseconds() <= predictedMilliSeconds &&
                        time.toEpochMilliseconds() - currentTime.toEpochMilliseconds() >= 0
            }.sorted().run {
                when {
                    observedAvailableTimes.isEmpty() -> {
                        this.filter { it > Instant.DISTANT_PAST }
                    }
                    else -> {
                        this.filter {
                            it > observedAvailableTimes.last() && it > currentTime }
                    }
                }
            }.run {
                filteredTimes(this, TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000)
            }
        // Hands over without overlap. The national future layer draws from the first predicted
        // time onward, and the local observed layer stops 1 ms before it.
        nationalPredictedAnimationTimes.firstOrNull()?.let { firstPredictedTime ->
            nationalFutureLayer?.apply {
                timeRange =
                    ComparableRange(firstPredictedTime,Instant.DISTANT_FUTURE)
            }
            observedLayers.firstOrNull()?.run {
                timeRange =
                    ComparableRange(Instant.DISTANT_PAST,firstPredictedTime - 1.milliseconds)
            }
        }

        val allPredictedForCallback = nationalPredictedAnimationTimes.map { it.toEpochMilliseconds() }
        val predictedAnimationLength =
            if (nationalPredictedAnimationTimes.isNotEmpty()) TimeSpan(nationalPredictedAnimationTimes.last() - nationalPredictedAnimationTimes.first())
            else TimeSpan()
        val predictedFrameSpan = FrameSpan(nationalPredictedAnimationTimes.size, predictedAnimationLength)
        // The gap between the last observed and the first predicted time, as a span with no
        // frames. With the last observed frame at 10:00 and the first predicted one at 10:10, it
        // covers 10 minutes.
        val delayLength = if (observedAnimationTimes.isNotEmpty() && nationalPredictedAnimationTimes.isNotEmpty()) TimeSpan(nationalPredictedAnimationTimes.first() - observedAnimationTimes.last()) else TimeSpan()
        val delayFrameSpan = FrameSpan(0, delayLength)

        var storyBoard = listOf<FrameSpan>()

        var startTime: Instant? = null
        var currTime: Instant? = null
        var allForCallback = listOf<Long>()
        var futureForCallback = listOf<Long>()

        // PAST uses only the observed span. FUTURE uses only the predicted span, with start and
        // current both at the first predicted time, and those are null when there is none.
        // COMBINED and any other or missing mode use observed, delay and predicted, and keep the
        // playhead at the last observed time.
        when((parentLayer as? TWCMapSDKLocalRadarLayer)?.animationMode) {
            TWCMapSDKAnimationMode.PAST -> {
                storyBoard = listOf(observedFrameSpan)
                startTime = observedAnimationTimes.first()
                currTime = observedAnimationTimes.last()
                allForCallback = allObservedForCallback
            }
            TWCMapSDKAnimationMode.FUTURE -> {
                storyBoard = listOf(predictedFrameSpan)
                startTime = nationalPredictedAnimationTimes.firstOrNull()
                currTime = nationalPredictedAnimationTimes.firstOrNull()
                futureForCallback = allPredictedForCallback
            }
            TWCMapSDKAnimationMode.COMBINED -> {
                storyBoard = listOf(
                    observedFrameSpan,
                    delayFrameSpan,
                    predictedFrameSpan,
                )
                startTime = observedAnimationTimes.first()
                currTime = observedAnimationTimes.last()
                allForCallback = allObservedForCallback
                futureForCallback = allPredictedForCallback
            }
            else -> {
                storyBoard = listOf(
                    observedFrameSpan,
                    delayFrameSpan,
                    predictedFrameSpan,
                )
                startTime = observedAnimationTimes.first()
                currTime = observedAnimationTimes.last()
                allForCallback = allObservedForCallback
                futureForCallback = allPredictedForCallback
            }
        }

        return AnimationConfig(
            startTime = startTime,
            currTime = currTime,
            storyBoard = storyBoard ,
            observedForCallback = allForCallback,
            futureForCallback = futureForCallback
        )
    }

    /**
     * Builds the animation from the national radar's own observed and future layers. Observed
     * times reach back observedMinutes plus one observed step from now, with no upper bound. With
     * 60 minutes and a 600-second step, the window is 70 minutes. The result is sorted and thinned
     * by the observed step. Predicted times follow the same rules as in
     * handleLocalRadarAndNationalRadar, but relative to the last national observed time.
     */
    private fun handleNationalRadar(currentTime: Instant): AnimationConfig {
        var startTime: Instant? = null
        var currTime: Instant? = null
        val nationalObservedLayers = nRadar?.pangeaLayers?.filter { layer ->
            TWCMapSDKRasterLayer.isObservedLayer(layer.id)
        }
        val nationalObservedSource =
            (nationalObservedLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
        val nationalObservedLayer =
            nationalObservedLayers?.firstOrNull() as? RasterLayer

        val observedMilliSeconds = 60000 * TWCMapSDKRasterLayerType.Radar.looping().observedMinutes + (1000 * TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds)

        val nationalObservedAvailableTimes = nationalObservedSource?.currentSequence?.times?.mapNotNull { dataTime ->
            (dataTime as? DataTimeInstant)?.instant
        }.orEmpty()
        val nationalObservedAnimationTimes =
            nationalObservedAvailableTimes.filter { time ->
                currentTime.toEpochMilliseconds() - time.toEpochMilliseconds() <= observedMilliSeconds
            }.sorted()

        // When no national observed time falls in the window, the empty config is returned, even
        // if predicted times exist.
        if (nationalObservedAnimationTimes.isEmpty()) {
            return getEmptyAnimationConfig()
        }

        val observedAnimationTimes = filteredTimes(nationalObservedAnimationTimes, TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000)
        val allObservedForCallback = observedAnimationTimes.map { it.toEpochMilliseconds() }
        val observedAnimationLength =
            if (observedAnimationTimes.isNotEmpty()) TimeSpan(observedAnimationTimes.last() - observedAnimationTimes.first())
            else TimeSpan()
        val observedFrameSpan = FrameSpan(observedAnimationTimes.size, observedAnimationLength)

        val nationalFutureLayers = nRadar?.pangeaLayers?.filter { layer ->
            TWCMapSDKRasterLayer.isFutureLayer(layer.id)
        }
        val nationalFutureSource =
            (nationalFutureLayers?.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
        val nationalFutureLayer =
            nationalFutureLayers?.firstOrNull() as? RasterLayer

        val predictedMilliSeconds = 60000 * TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes
        val nationalPredictedAnimationTimes = nationalFutureSource?.currentSequence?.times?.mapNotNull { dataTime ->
            (dataTime as? DataTimeInstant)?.instant
        }.orEmpty().run {
                filter { time ->
                    time.toEpochMilliseconds() - currentTime.toEpochMilliseconds() <= predictedMilliSeconds &&
                            time.toEpochMilliseconds() - currentTime.toEpochMilliseconds() >= 0
                }.sorted().run {
                    when {
                        nationalObservedAnimationTimes.isEmpty() -> {
                            filter { it > Instant.DISTANT_PAST }
                        }
                        else -> {
                            filter {
                                it > nationalObservedAnimationTimes.last() && it > currentTime }
                        }
                    }
                }.run {
                    filteredTimes(this, TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000)
                }
            }
        // Same handover as for local radar, but the cut is applied to the national observed layer.
        nationalPredictedAnimationTimes.firstOrNull()?.let { time ->
                nationalFutureLayer?.apply {
                    timeRange = ComparableRange(time,
                        Instant.DISTANT_FUTURE)
                }
                //The observed range ends just before the first predicted time
                nationalObservedLayer?.run {
                    timeRange =
                        ComparableRange(Instant.DISTANT_PAST,time - 1.milliseconds)
                }
            }

        val allPredictedForCallback = nationalPredictedAnimationTimes.map { it.toEpochMilliseconds() }
        val predictedAnimationLength =
            if (nationalPredictedAnimationTimes.isNotEmpty()) TimeSpan(nationalPredictedAnimationTimes.last() - nationalPredictedAnimationTimes.first())
            else TimeSpan()
        val predictedFrameSpan = FrameSpan(nationalPredictedAnimationTimes.size, predictedAnimationLength)

        val delayLength = if (observedAnimationTimes.isNotEmpty() && nationalPredictedAnimationTimes.isNotEmpty()) TimeSpan(nationalPredictedAnimationTimes.first() - observedAnimationTimes.last()) else TimeSpan()
        val delayFrameSpan = FrameSpan(0, delayLength)

        var storyBoard = listOf<FrameSpan>()

        var allForCallback = listOf<Long>()
        var futureForCallback = listOf<Long>()

            // Each mode fills the config only when the lists it needs are non-empty. Otherwise the
            // storyboard stays empty and both callback lists stay empty, so updateUIAndCallback
            // skips it. COMBINED and the default add a fourth zero-frame span. That makes
            // frameToProgress and calculateDisplayFrame use their four-span mapping and makes
            // isFuture always true.
            when((parentLayer as? TWCMapSDKLocalRadarLayer)?.animationMode) {
            TWCMapSDKAnimationMode.PAST -> {
                if (observedAnimationTimes.isNotEmpty()) {
                    storyBoard = listOf(observedFrameSpan)
                    startTime = observedAnimationTimes.first()
                    currTime = observedAnimationTimes.last()
                    allForCallback = allObservedForCallback
                }
            }
            TWCMapSDKAnimationMode.FUTURE -> {
                if (nationalPredictedAnimationTimes.isNotEmpty()) {
                    storyBoard = listOf(predictedFrameSpan)
                    startTime = nationalPredictedAnimationTimes.first()
                    currTime = nationalPredictedAnimationTimes.first()
                    futureForCallback = allPredictedForCallback
                }
            }
            TWCMapSDKAnimationMode.COMBINED -> {
                if (observedAnimationTimes.isNotEmpty() && nationalPredictedAnimationTimes.isNotEmpty()) {
                    storyBoard = listOf(
                        observedFrameSpan,
                        delayFrameSpan,
                        predictedFrameSpan,
                        FrameSpan(0, TimeSpan())
                    )
                    startTime = observedAnimationTimes.first()
                    currTime = observedAnimationTimes.last()
                    allForCallback = allObservedForCallback
                    futureForCallback = allPredictedForCallback
                }
            }
            else -> {
                if (observedAnimationTimes.isNotEmpty() && nationalPredictedAnimationTimes.isNotEmpty()) {
                    storyBoard = listOf(
                        observedFrameSpan,
                        delayFrameSpan,
                        predictedFrameSpan,
                        FrameSpan(0, TimeSpan())
                    )
                    startTime = observedAnimationTimes.first()
                    currTime = observedAnimationTimes.last()
                    allForCallback = allObservedForCallback
                    futureForCallback = allPredictedForCallback
                }
            }
        }

        return AnimationConfig(
            startTime = startTime,
            currTime = currTime,
            storyBoard =  storyBoard ,
            observedForCallback = allForCallback,
            futureForCallback = futureForCallback
        )}

    /**
     * handleLocalRadar() calculates the observed available animation times, calculates the latest 24 entries for observed,
     * sets the animation config and sets the start and current time based on the latest animation's entry time for observed info
     */
    private fun handleLocalRadar(): AnimationConfig {
        // When inactive, the empty config is returned, so a local-only layer leaves the animator
        // untouched.
        if (isActive) {
            if (!finishedLoadingTimes()) {
                return getEmptyAnimationConfig()
            }
            val observedAvailableTimes = observedSources.mapNotNull {
                it.currentSequence?.times?.mapNotNull { dataTime ->
                    (dataTime as? DataTimeInstant)?.instant
                }
            }.flatten()
            val observedAnimationTimes = getLatest24EntryForObserved(observedAvailableTimes).ifEmpty {
                return getEmptyAnimationConfig()
            }
            val allObservedForCallback = observedAnimationTimes.map { it.toEpochMilliseconds() }
            val observedAnimationLength =
                if (observedAnimationTimes.isNotEmpty()) TimeSpan(observedAnimationTimes.last() - observedAnimationTimes.first())
                else TimeSpan()
            val observedFrameSpan = FrameSpan(observedAnimationTimes.size, observedAnimationLength)
            return AnimationConfig(
                startTime = observedAnimationTimes.first(),
                currTime = observedAnimationTimes.last(),
                storyBoard = listOf(observedFrameSpan),
                observedForCallback = allObservedForCallback,
                futureForCallback = emptyList()
            )
        }
        return getEmptyAnimationConfig()
    }

    /**
    * updateUIAndCallback() updates the pangea "animator" state, callback through the animatorDataCallback, and attaches animator to update UI
     */
    private fun updateUIAndCallback(config: AnimationConfig) {
        //=========================================================== Update animator ===========================================================
        val animator = mapboxViewport.animator
        // An empty config leaves the animator, the callback and the UI state all unchanged.
        if (config.observedForCallback.isEmpty() && config.futureForCallback.isEmpty()) {
            return
        }
        // The start time is set before the storyboard, so the new spans are laid out from it. The
        // playhead then moves within the new storyboard.
        config.startTime?.let {
            animator.startTime = it
        }
        animator.storyBoard = config.storyBoard
        //Move the playhead to the frame nearest to the current time
        config.currTime?.let { currTime ->
            animator.playhead.move(animator.findFrame(currTime, Round.NEAREST))
        }

        //=========================================================== Callback current state to the application ===========================================================
        (parentLayer as? TWCMapSDKLocalRadarLayer)?.let { localRadarLayer ->
            localRadarLayer.callback?.onAnimatorDataCallback(AnimatorData(config.futureForCallback, config.observedForCallback))
        }

        //=========================================================== Update UI state ===========================================================
        attach(
            animator,
            android.text.format.DateFormat.getTimeFormat(context),
        )
    }

    /**
     * Coroutine function that updates the pangea "animator" config accordingly, and additionally calls function to update callback data and configure updated state
     */
        internal fun configureAnimator() {
            // now is read on the main thread before the work moves to Dispatchers.Default. The
            // animator is updated back on Main. Separate calls run as separate launches, so
            // whichever finishes last sets the final state. After clear has cancelled the scope,
            // new launches do not run their body.
            scope.launch {
                mapboxViewport.animator.slidingEnabled = false
                val now = currentTime
                val animationConfig = withContext(Dispatchers.Default) {
                    // A parent whose active site id is "radar" selects national-only animation.
                    // Otherwise, the presence of a national layer selects the combined local and
                    // national path.
                    when {
                        (parentLayer as? TWCMapSDKLocalRadarLayer)?.activeRadarSiteId == "radar" -> handleNationalRadar(now)
                        nRadar != null -> handleLocalRadarAndNationalRadar(now)
                        else -> handleLocalRadar()
                    }
                }
                updateUIAndCallback(
                    config = animationConfig
                )
            }
        }

    private fun getLatest24EntryForObserved(observedAvailableTimes: List<Instant>): List<Instant> {
        val observedAnimationTimes = buildList {
            //Walk the times newest first and keep up to 24 entries with at least 5 minutes between them
            var lastKeptTime: Instant? = null
            // For 10:00, 10:02, 10:05 and 10:10, walking newest first keeps 10:10 and 10:05, drops
            // 10:02 as only 3 minutes before 10:05, and keeps 10:00. Duplicates are 0 minutes
            // apart, so they collapse to one.
            for (time in observedAvailableTimes.sortedDescending()) {
                //Only add the new entry if it's 5 mins old or more
                if (lastKeptTime == null || lastKeptTime.toEpochMilliseconds() - time.toEpochMilliseconds() >= 5 * 60 * 1000L) {
                    add(time)
                    lastKeptTime = time
                }
                if (size >= 24) {
                    break
                }
            }
        }
        // Returned oldest first, which is the order the storyboard and callbacks expect.
        return observedAnimationTimes.sorted()
    }

    private fun stateChange()
    {
        // The subscription goes into attachDisposables, so the next attach or clear disposes it.
        // It pushes each state and its progress to the parent's holders. In national mode, the
        // national radar always gets the user's opacity. In local mode, it is visible only on
        // future frames, so observed local frames are not covered by it.
        attachDisposables += stateChanged.subscribe { info ->
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorInfoState?.value = info
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorProgressState?.value = info.progress
            when((parentLayer as TWCMapSDKLocalRadarLayer).activeRadarSiteId)
            {
                //===================================== National animation =====================================
                "radar"->{
                    nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
                }
                else->{
                    //===================================== Setting opacity for local animation maps =====================================
                    if (isFuture(info)) {
                        nRadar?.opacity = (parentLayer as TWCMapSDKLocalRadarLayer).userOpacity
                    } else {
                        nRadar?.opacity = 0.0
                    }
                }
            }
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i(
                    "MapSDKv2", "${LocalRadarLayer::class.java.simpleName}: "
                            + "MapAnimation -> "
                            + "TotalFrames[${info.frameCount}], "
                            + "CurrentFrame[${info.frameNumber}], "
                            + "At[${info.time}], "
                            + "HavingProgress[${info.progress}], "
                            + "Playing[${info.isPlaying}]"
                )
            }
        }
    }

    /**
     * More than three spans always counts as future. With three spans, a frame counts as future
     * once it is past the observed and delay frames: with spans [24, 0, 10], frame 25 is future
     * and frame 24 is not. With fewer spans, only FUTURE mode with a national layer counts as
     * future.
     */
    private fun isFuture(info: AnimatorInfo) :Boolean {
        return if (mapboxViewport.animator.storyBoard.size > 3 ) {
            true
        } else if (mapboxViewport.animator.storyBoard.size > 2) {
            info.frameNumber > (mapboxViewport.animator.storyBoard[0].frames + mapboxViewport.animator.storyBoard[1].frames)
        } else {
            if (nRadar != null) {
                val layer =  parentLayer as TWCMapSDKLocalRadarLayer
                layer.animationMode == TWCMapSDKAnimationMode.FUTURE
            } else {
                false
            }
        }
    }

    /**
     * Expects ascending times. It keeps the first time and then each time at least stepSize ms
     * after the last kept one. With a 10-minute step, 10:00, 10:05, 10:10, 10:12 and 10:20 become
     * 10:00, 10:10 and 10:20. The list is empty only when times is empty, and times is then
     * returned as it is.
     */
    private fun filteredTimes(
        times: List<Instant>,
        stepSize: Int
    ): List<Instant> {
        val list = mutableListOf<Instant>()
        var prevTime: Instant? = null
        times.forEach { time ->
            //This is the first entry. It will either be observed or predicted
            if (time == times.first()){
                list.add(times.first())
                prevTime = times.first()
            } else if (abs((prevTime?.toEpochMilliseconds() ?: 0) - time.toEpochMilliseconds()) >= stepSize) {
                list.add(time)
                prevTime = time
            }
        }
        //If nothing was kept, return the full timeline
        return if(list.isEmpty()) times else list
    }

    /**
     * The first call creates a looping DoubleTransition from 0 to 360 degrees over
     * sweepArmSeconds. Each update builds a visible style with the current rotation and
     * currentScale, so zoom changes show on the next tick. Later calls only resume a stopped
     * transition and never create a second one.
     */
    internal fun rotateSweepingArm() {
        val imageStyleOptions = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
        if (transition != null)
        {
            if (!transition!!.isPlaying) {
                transition?.resume()
            }
        } else{
            transition = DoubleTransition(
                startRawValue = 0.0,
                keyFrames =  listOf(
                    KeyFrame(
                        timeSpan = TimeSpan(seconds = sweepArmSeconds),
                        rawValue = 360.0
                    )
                ),
                isReversible = false,
                easingFunction = null,
                updateOperation = { value ->
                    val style = ImageStyle(imageStyleOptions.withRotation(value).withScale(currentScale).withOpacity(1.0))
                    sweepArmMarker?.style = style
                })

            transition?.loopingEnabled = true
            transition?.start()
        }
    }

    /**
     * Stops the rotation and sets the opacity to 0 while keeping the last rotation and scale. The
     * marker stays in its overlay, invisible, so a later resume or frame change can show it again
     * in place.
     */
    private fun hideSweepingArm() {
        transition?.stop()
        val imageStyleOptions = ImageStyleOptions()
            .withSource("SweepingArmImage" + localRadar.siteId)
            .withAnchor(Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
            .withRotation(sweepArmMarker?.style?.rotation ?: 0.0)
            .withOpacity(0.0)

        val style = ImageStyle(imageStyleOptions)
        sweepArmMarker?.style = style
    }

    /**
     * Projects the site, and the point calculateDestination gives for 0.0 and the site's range in
     * kilometers, to pixels at this zoom. The scale is their pixel distance times the display
     * density, divided by the arm bitmap's width. A 200 px distance at density 2 with an 800 px
     * wide bitmap gives 0.5. The parameter localRadar shadows the property of the same name.
     */
    internal fun scaleSweepArmLength(localRadar: LocalRadarData, zoom: Double) {
        val point = GeoPoint(localRadar.longitude, localRadar.latitude)
        val refImageWidth = sweepingArmImage.width
        val localRadarPoint = MercatorProjection.convertToPixel(point, zoom)
        val destinationPoint = point.calculateDestination(
            0.0,
            fromKilometers(localRadar.rangeOverGround)
        )
        val destinationPixel = MercatorProjection.convertToPixel(destinationPoint, zoom)
        val deviceScale = context.resources.displayMetrics.density

        currentScale = (hypot(
            localRadarPoint.x - destinationPixel.x,
            localRadarPoint.y - destinationPixel.y
        ) * deviceScale) / refImageWidth
    }

    /**
     * Cancelling the scope is guarded, and its failure is only logged. The zoom, frame and times
     * observers and the subscriptions of the last attach are then disposed.
     */
    override fun clear()
    {
        try{
            scope.cancel()
        }catch (e:Throwable){
            Log.e("MapSDKv2","error cancelling scope: ${e.message}")
        }
        zoomObserver?.dispose()
        frameChangedListener?.dispose()
        timesChangedObserver?.dispose()
        nationalTimesObservers?.forEach { it.dispose() }
        attachDisposables.dispose()
    }

    companion object

}
