package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.models.radar.getBounds
import com.weather.mapsdk.utils.NavUtils
import com.weather.mapsdk.utils.WLatLng
import com.weather.mapsdk.utils.WLatLngBounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.time.TimeSpan
import java.net.URL
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TWCMapSDKLocalRadarLayer(
    private val context: Context,
    val localRadarSites: List<String>,
    private val isSmart: Boolean,
) : TWCMapSDKLayer() {

    companion object {
        private const val GRACEFUL_UNAVAILABILITY_WINDOW_KM = 13
        private const val ANIMATION_DURATION_MS = 750L
    }

    internal lateinit var animationMode: TWCMapSDKAnimationMode

    // Every local radar layer by site id
    internal val localRadarLayers = mutableMapOf<String, LocalRadarLayer>()

    private var sweepArmImageTypes: HashMap<String, SweepArmImageType>? = null
    private var sweepArmColorCodes: HashMap<String, String>? = null

    // This holds the reference to selected focused site id
    private var focusedSiteId: String? = null

    // Margin around a radar site for considering it as in viewport
    private var radarPaddingKm: Double = 0.0

    // Percentage to decide radar is mostly in view or not
    private var radarVisiblePercent: Double = 0.0

    // This is the national radar layer instance for the feature
    private var nationalRadarLayer: TWCMapSDKRasterLayer? = null

    // National radar layer name
    private val nationalRadarName = "National Radar"

    internal var callback: TWCMapSDKRasterLayer.AnimatorDataCallback? = null
        private set

    // Keeps track of active radar id
    internal var activeRadarSiteId = ""

    // Holds the reference to the current active Mapbox viewport, which is responsible for managing visible map area and
    // interactions such as panning and zooming.
    internal lateinit var mapboxViewport: MapboxViewport

    private lateinit var twcMapView: TWCMapView

    // Notified whenever a local radar site layer has been added to the map.
    private var onLocalRadarSiteAddedListener: OnLocalRadarSiteAddedListener? = null

    // smart radar supported animation mode for this feature currently
    private var supportedAnimationMode = if (isSmart) TWCMapSDKAnimationMode.COMBINED else TWCMapSDKAnimationMode.PAST

    // Opacity chosen by the user, applied to a radar layer when it gets focused
    internal var userOpacity: Double = 1.0
        private set

    // radar layer data update callback
    fun setAnimatorDataCallback(callback: TWCMapSDKRasterLayer.AnimatorDataCallback) {
        this.callback = callback
    }

    // radar site added callback listener
    fun setLocalRadarSiteAddedListener(listener: OnLocalRadarSiteAddedListener) {
        this.onLocalRadarSiteAddedListener = listener
    }

    // Current running frame info like
    // current frame time, duration etc...
    val animatorInfoState = MutableStateFlow<RasterAnimatorInfo?>(null)

    // Coroutine scope that follows the lifecycle of this radar layer.
    // Used to manage background tasks like data fetching or event listeners.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Animation progress state, starting at 0f.
    val animatorProgressState = MutableStateFlow(0f)

    private var mapFinishedLoading: Disposable? = null
    private var animationStopped: Disposable? = null
    internal val listOfLocalRadarData =
        ObservableRadarList { radarData, activate ->
            if (activate) {
                // The national layer is created once, lazily, on the first activated smart site.
                // Every local layer is given the same instance.
                if (nationalRadarLayer == null && isSmart) {
                    addNationalRadar()
                }
                val localRadarLayer = LocalRadarLayer(
                    context, radarData, nationalRadarLayer,
                    sweepArmImageTypes?.get(radarData.siteId), sweepArmColorCodes?.get(radarData.siteId)
                )
                localRadarLayer.setParentLayer(this)
                localRadarLayers[radarData.siteId] = localRadarLayer
                twcMapView.addLayer(localRadarLayer)
                // The sources are merged into this layer's own list so that readiness checks and
                // cleanup cover every site.
                this.pangeaSources.addAll(localRadarLayer.pangeaSources)
                onLocalRadarSiteAddedListener?.localRadarSiteAdded(radarData.siteId)
            }
        }

    // Binds the map view, viewport and animation mode this layer works with
    internal fun init(
        mapView: TWCMapView,
        mapboxViewport: MapboxViewport,
        animationMode: TWCMapSDKAnimationMode
    ) {
        this.mapboxViewport = mapboxViewport
        this.animationMode = animationMode
        this.twcMapView = mapView
    }

    // This method is responsible for registering events and triggers the marker appearance
    override fun setupLayer(): List<Layer> {
        // Subscribe to the adding radar sites
        addLocalRadarSites(localRadarSites)
        handleMapLoadedEvent()
        handleMapMoveEndedEvent()
        handleMarkerTapEvent()
        handleAnimationStopEvent()

        return pangeaLayers
    }

    /**
     * Once the animation stops, rotates the sweep arm of the active radar.
     * For smart radar the closest visible radar is activated first if it isn't active yet.
     */
    private fun handleAnimationStopEvent() {
        // For smart radar this re-runs the closest-site search, so a site that became closest
        // during playback is activated in place of the active one instead of rotated.
        animationStopped = mapboxViewport.animator.stopped.subscribe {
            if (isSmart) {
                onCameraIdle()?.let { activeLayer ->
                    if (activeLayer.isActive) activeLayer.rotateSweepingArm()
                    else updateSmartRadarLayer(activeLayer, activeRadarSiteId.isNotEmpty(), this)
                }
            } else {
                localRadarLayers[activeRadarSiteId]?.rotateSweepingArm()
            }
        }
    }

    // Add local radar site by site id
    fun addLocalRadarSites(localRadarSites: List<String>) {
        localRadarSites.forEach { siteId ->
            if (TWCMapSDK.isAuthenticated()) {
                // This cast fails if the options holder has no RadarStatusResponse under
                // LocalRadarOptions.
                val radarData = TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] as RadarStatusResponse

                // singleOrNull gives null when the id is missing or appears more than once, and
                // both cases are logged as an invalid site.
                val localRadarData = radarData.localRadars.singleOrNull { it.siteId == siteId }

                if (localRadarData != null) {
                    // Each site is added in its own coroutine on Main, so the order in which sites
                    // are added is not guaranteed.
                    scope.launch {
                        addLocalRadarSite(
                            localRadarData,
                            this@TWCMapSDKLocalRadarLayer,
                            siteId
                        )
                    }
                } else {
                    TWCMapSDK.printError(this::class.java, "Failed to add local radar site, Invalid site: $siteId")
                }
            } else {
                // This throws on the first site checked when not authenticated. An empty list
                // never throws.
                throw TWCMapException("MapSDK is not authenticated.")
            }
        }
    }

    // Loads the site's online or offline icon and stores it on the radar data
    internal suspend fun updateAdditionProperties(radarData: LocalRadarData): LocalRadarData {
        val imageBitmap = withContext(Dispatchers.IO) {
            radarData.run {
                (if (isOnline) {
                    onlineIconUrl
                } else {
                    offlineIconUrl
                })?.let {
                    fetchImage(it)
                }
            }
        }

        // Only the icon matching the current online state is set. The other keeps whatever value
        // it had before.
        return radarData.apply {
            if (isOnline) {
                onlineIcon = imageBitmap
            } else {
                offlineIcon = imageBitmap
            }
        }
    }

    // Kill all the subscriptions, coroutine scope, and do the cleaning in the map
    override fun clear() {
        // Cancel the scope
        try {
            // Cancelling stops pending site additions and activation work. Later launches on this
            // scope do nothing.
            scope.cancel()
        } catch (e: Throwable) {
            TWCMapSDK.printError(this::class.java, "scope cancel error: ${e.message}")
        }

        mapMovedDisposable?.dispose()
        mapFinishedLoading?.dispose()
        animationStopped?.dispose()
    }

    /**
     * Removes site from radar screen by site id
     * @param List<String>
     */
    fun removeLocalRadarSites(localRadarSites: List<String>) {
        localRadarSites.forEach { siteId ->
            if (localRadarLayers.containsKey(siteId)) {
                localRadarLayers[siteId]?.let { removeRadarLayer(it) }
            } else {
                TWCMapSDK.printError(this::class.java, "Failed to remove local radar site: $siteId do not exist")
            }
        }
    }

    internal fun reconfigureAnimator(animationMode: TWCMapSDKAnimationMode) {
        this.animationMode = animationMode
        // The isNotEmpty check is redundant with the equality. The "radar" id reconfigures the
        // first stored layer, not a keyed one.
        if (activeRadarSiteId.isNotEmpty() && activeRadarSiteId == "radar") {
            if (localRadarLayers.isNotEmpty()) {
                localRadarLayers.values.first().configureAnimator()
            }
        } else {
            if (localRadarLayers.isNotEmpty()) {
                localRadarLayers[activeRadarSiteId]?.configureAnimator()
            }
        }
    }

    // Adding the Nationwide radar layer for smart radar
    private fun addNationalRadar() {
        val layer = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
        nationalRadarLayer = layer
        layer.setParentLayer(this)
        nationalRadarLayer?.let {
            twcMapView.addLayer(it)
            pangeaSources.addAll(it.pangeaSources)
        }
    }

    // When the camera moves, finds the online radar site in view that is closest to the center of the map
    internal fun onCameraIdle(): LocalRadarLayer? {
        val visibleBounds =
            WLatLngBounds(mapboxViewport.bounds.northEast, mapboxViewport.bounds.southWest)

        var closestDistance = Double.MAX_VALUE
        var closestActiveLayer: LocalRadarLayer? = null
        for (curLayer in localRadarLayers.values) {
            val curLocalRadar = curLayer.localRadar
            // Offline sites get Double.MAX_VALUE, so they can never win. If every site is offline
            // or out of view, null is returned and nothing is activated.
            val curDistance = if (curLocalRadar.isOnline) {
                getRadarVisibleCenterDistanceKm(curLocalRadar, visibleBounds)
            } else {
                Double.MAX_VALUE
            }

            // The comparison is strict, so on equal distances the first layer in map iteration
            // order is kept.
            if (curDistance < closestDistance) {
                closestActiveLayer = curLayer
                closestDistance = curDistance
            }
        }

        return closestActiveLayer
    }

    private fun getRadarVisibleCenterDistanceKm(localRadar: LocalRadarData, visibleBounds: WLatLngBounds): Double {
        val radarBounds =
            getBounds(localRadar, false, round(localRadar.rangeOverGround * radarVisiblePercent))
        val radarBoundsWithPadding = getBounds(localRadar, true, radarPaddingKm)

        val isSitePartInView = if (radarVisiblePercent == 0.0) {
            // With no visible-percent threshold, a site counts only when none of its padded
            // corners is on screen yet its padded box covers the whole view, so the camera is
            // inside one radar's area.
            !visibleBounds.containsPart(radarBoundsWithPadding) && radarBoundsWithPadding.containsAll(visibleBounds)
        } else {
            // With a threshold, the radar box shrunk to rangeOverGround times radarVisiblePercent,
            // rounded, must sit fully inside the view while no padded corner is visible. For
            // example, a range of 230 and 0.5 gives a 115 box.
            !visibleBounds.containsPart(radarBoundsWithPadding) && visibleBounds.containsAll(radarBounds)
        }

        // Sites that fail the test return Double.MAX_VALUE, so onCameraIdle never picks them over
        // any qualifying site.
        return if (isSitePartInView) {
            NavUtils.kilometersBetweenLatLng(
                localRadar.latitude,
                localRadar.longitude,
                visibleBounds.center.latitude,
                visibleBounds.center.longitude
            )
        } else {
            Double.MAX_VALUE
        }
    }

    // It returns true if this bounds partially contains the supplied bounds.
    private fun WLatLngBounds.containsPart(secondBounds: WLatLngBounds): Boolean {
        val northEast = secondBounds.northeast
        val southWest = secondBounds.southwest
        val northWest = WLatLng(northEast.latitude, southWest.longitude)
        val southEast = WLatLng(southWest.latitude, northEast.longitude)

        // This only tests the four corners of the second box. A box that crosses this one with no
        // corner inside it reports false.
        return contains(northEast) || contains(southWest) || contains(northWest) || contains(southEast)
    }

    // It returns true if this bounds fully contains the supplied bounds.
    private fun WLatLngBounds.containsAll(secondBounds: WLatLngBounds): Boolean {
        val northEast = secondBounds.northeast
        val southWest = secondBounds.southwest
        val northWest = WLatLng(northEast.latitude, southWest.longitude)
        val southEast = WLatLng(southWest.latitude, northEast.longitude)

        return contains(northEast) && contains(southWest) && contains(northWest) && contains(southEast)
    }

    /**
     * Fetches an image from URL and scales it down to fit within the given size,
     * keeping its aspect ratio.
     */
    private fun fetchImage(iconUrl: String, width: Int = 80, height: Int = 80): Bitmap? = try {
        val url = URL(iconUrl)
        val connection = url.openConnection()
        connection.getInputStream().use { inputStream ->

            val src = BitmapFactory.decodeStream(inputStream) ?: return null
            val w = src.width
            val h = src.height

            // The extra 1f cap means small images are never enlarged. For example, a 160x40 source
            // gives min(0.5, 2, 1) = 0.5, which scales it to 80x20.
            val scale = min(width.toFloat() / w, min(height.toFloat() / h, 1f))
            val finalWidth = (w * scale).toInt()
            val finalHeight = (h * scale).toInt()

            // Scaling is skipped when the size is unchanged, so images at or under 80x80 are
            // returned as decoded.
            if (finalWidth != w || finalHeight != h) {
                Bitmap.createScaledBitmap(src, finalWidth, finalHeight, true)
            } else {
                src
            }
        }
    } catch (e: Exception) {
        TWCMapSDK.printError(this::class.java, "fetch image error: ${e.message}")
        null
    }

    // This method handles the map loaded event
    private fun handleMapLoadedEvent() {
        mapFinishedLoading = mapboxViewport.loaded.subscribe { mapLoaded ->
            handleActiveLocalRadarLayer()
            // The subscription disposes itself, so activation on load runs once. After that,
            // move-end events take over.
            mapFinishedLoading?.dispose()
        }
    }

    private var mapMovedDisposable: Disposable? = null

    /**
     * Activate only single radar at a time which is visible in viewport
     */
    private fun handleActiveLocalRadarLayer() {
        if (isSmart) {
            handleSmartRadar()
        } else {
            handleNonSmartRadar()
        }
    }

    private fun handleNonSmartRadar() {
        scope.launch(Dispatchers.Main) {
            focusedSiteId?.let { siteId ->
                val focusedLayer = localRadarLayers[siteId]
                if (focusedLayer != null) {
                    // The previously active site is turned off first so that only one radar is
                    // active at a time.
                    if (activeRadarSiteId.isNotEmpty() && activeRadarSiteId != focusedSiteId) {
                        // deactivate currently active layer
                        localRadarLayers[activeRadarSiteId]?.isActive = false
                    }
                    activateLocalRadar(focusedLayer)
                }
                // The focus is cleared even when the site has no layer, so a stale id is never
                // applied again later.
                focusedSiteId = null
            }
        }
    }

    private fun handleSmartRadar() {
        scope.launch {
            val activeLayer = withContext(Dispatchers.Default) {
                findSmartRadarLayer(this@TWCMapSDKLocalRadarLayer)
            }
            val hasActiveSite = activeRadarSiteId.isNotEmpty()

            withContext(Dispatchers.Main) {
                updateSmartRadarLayer(activeLayer, hasActiveSite, this@TWCMapSDKLocalRadarLayer)
            }
        }
    }

    // Activate only one radar at a time which is on the map
    internal fun activateLocalRadar(currentLayer: LocalRadarLayer) {
        currentLayer.let {
            // Offline sites and sites that are already active are ignored, so repeated events
            // don't rescale the arm or re-trigger a stop.
            if (it.localRadar.isOnline && !it.isActive) {
                it.scaleSweepArmLength(it.localRadar, mapboxViewport.zoomLevel)
                it.isActive = true

                // update national radar layer opacity based as animation mode
                if (isSmart && animationMode != TWCMapSDKAnimationMode.FUTURE) {
                    nationalRadarLayer?.setOpacity(0.0)
                }

                callRadarStatusUpdate(it.localRadar.siteId, it.localRadar.market?.name.toString())
            }
        }
    }

    // Update active radar site and stop a running animation if the site is changed
    private fun callRadarStatusUpdate(siteId: String, marketName: String) {
        if (activeRadarSiteId != siteId) {
            activeRadarSiteId = siteId

            // When the active site changes, any running animation is stopped so frames from the
            // old site don't keep playing.
            if (mapboxViewport.animator.isPlaying) twcMapView.stop()
        }
    }

    /**
     * Moves a local radar site to the center of the camera — optionally zoomed or animated.
     *
     * @param siteId The unique identifier of the local radar site to focus.
     * @param zoomIn Passed on when the map is only centered on the site because it is offline or has no usable range.
     */
    fun focusLocalRadar(siteId: String, zoomIn: Boolean) {
        // Save the selected focused site (used internally for tracking current focus).
        if (!isSmart) {
            // Only non-smart radar uses focusedSiteId. handleNonSmartRadar reads it on the next
            // load or move-end event, then clears it.
            focusedSiteId = siteId
        }

        // Retrieve radar data for the given site ID.
        val radarLayer = localRadarLayers[siteId]
        val localRadar = radarLayer?.localRadar

        // The user opacity is applied before the null checks, so a known site gets it even if the
        // method returns early.
        radarLayer?.layer?.opacity = userOpacity

        val rangeOverGround = localRadar?.rangeOverGround

        // If no radar data exists for the given site, exit early.
        if (localRadar == null || rangeOverGround == null) return

        // If the radar isn't active (has no usable range), fall back to geographic center.
        if (rangeOverGround * 1000 == 0.0 || !localRadar.isOnline) {
            twcMapView.setMapCenter(
                latitude = localRadar.latitude,
                longitude = localRadar.longitude,
                isAnimate = zoomIn
            )
            return
        }

        // Calculate the bounds that define the visible radar area, with padding for visual clarity.
        val radarBounds = getBounds(localRadar, true, radarPaddingKm - GRACEFUL_UNAVAILABILITY_WINDOW_KM)

        // Create a bounding box around the radar center matching the map's aspect ratio for animation fitting.
        val aspectRatio = twcMapView.width / twcMapView.height.toDouble()
        val outsideBounds = getOutsideBox(radarBounds, aspectRatio)

        val options = AnimationOptions(
            duration = TimeSpan(milliseconds = ANIMATION_DURATION_MS),
            essential = true,
            interruptable = true,
        )

        // Smoothly animate the map camera to fit the computed radar bounds.
        mapboxViewport.fit(outsideBounds, options = options)
    }

    /**
     * Stores the user opacity and applies it to the currently shown radar layers.
     */
    override fun setOpacity(value: Double) {
        userOpacity = value
        updateLayerOpacity(value)
    }

    override fun getOpacity(): Double = userOpacity

    fun updateLayerOpacity(value: Double) {
        // With no active site, or the "radar" id, only the national layer gets the opacity.
        // Otherwise every local layer does.
        if (activeRadarSiteId.isEmpty() || activeRadarSiteId == "radar") {
            nationalRadarLayer?.setOpacity(value)
        } else {
            localRadarLayers.values.forEach { layer ->
                layer.layer.opacity = value
            }
        }
    }

    /**
     * Creates a new bounding box around the center of the given [bounds], scaled by
     * [targetDegreePercentage]. A value above 1 is replaced by its reciprocal, so the
     * new box is never larger than the original.
     */
    private fun getOutsideBox(bounds: WLatLngBounds, targetDegreePercentage: Double): GeoBounds {
        // Ensure that the scale percentage never goes beyond 1.0
        val scale = if (targetDegreePercentage > 1) 1 / targetDegreePercentage else targetDegreePercentage

        // Find the center point of the original bounding box
        val center = bounds.center

        // Calculate how far the northeast corner is from the center
        val latOffset = (bounds.northeast.latitude - center.latitude) * scale
        val lonOffset = (bounds.northeast.longitude - center.longitude) * scale

        // Build a new bounding box from this center using the calculated offsets
        return GeoBounds(
            west = center.longitude - lonOffset, // west (left side)
            south = center.latitude - latOffset, // south (bottom side)
            east = center.longitude + lonOffset, // east (right side)
            north = center.latitude + latOffset, // north (top side)
        )
    }

    private fun removeRadarLayer(layer: LocalRadarLayer) {
        layer.clear()
        // Each source is deactivated and removed from the viewport before its layer, and then the
        // wrapper lists are emptied.
        layer.pangeaLayers.forEach { pangeaLayer ->
            val source = when (pangeaLayer) {
                is RasterLayer -> pangeaLayer.source
                is FeatureLayer -> pangeaLayer.source
                is OverlayLayer -> pangeaLayer.source
                else -> null
            }
            source?.deactivate()
            source?.let { mapboxViewport.sources.remove(it.id) }
            pangeaLayer.deactivate()
            mapboxViewport.layers.remove(pangeaLayer.id)
        }
        pangeaSources.removeAll(layer.pangeaSources)
        layer.pangeaSources.clear()
        layer.pangeaLayers.clear()
        localRadarLayers.remove(layer.localRadar.siteId)
        twcMapView.removeLayer(layer)
    }

    private fun handleMapMoveEndedEvent() {
        mapMovedDisposable = mapboxViewport.moveEnded.subscribe { handleActiveLocalRadarLayer() }
    }

    private fun handleMarkerTapEvent() {
        twcMapView.setInternalTouchListener { _, features, _ ->
            features.forEach {
                // Only features tagged as local radar react, and each one is focused with zoomIn
                // set to true.
                if (it.properties["feature_type"].toString() == "LocalRadarLayer") {
                    val siteId = it.properties["site_id"].toString()
                    focusLocalRadar(siteId, true)
                }
            }
        }
    }

    internal fun removeTWCMapSDKLocalRadarLayer() {
        // Only sites from the constructor list are removed. Sites added later through
        // addLocalRadarSites stay.
        localRadarSites.forEach {
            localRadarLayers[it]?.let { layer -> removeRadarLayer(layer) }
        }
        nationalRadarLayer?.let { twcMapView.removeLayer(it) }
    }

    internal fun handleSourceReadiness() {
        pangeaSources.map { source ->
            source.ready.subscribe {
                // Activate a radar once every source is ready
                if (pangeaSources.all { it.isReady }) {
                    handleActiveLocalRadarLayer()
                }
            }
        }
    }
}
