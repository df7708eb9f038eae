/*
 * Wraps a Pangea MapView in a FrameLayout and exposes map setup, camera, style, layer, puck image,
 * touch and animation controls. initMap authenticates with the API key from the TWCMapSDK options.
 * Only on success does prepareMap build the MapView, wait for MapboxViewport.create, and set
 * basemap, zoom, center, attribution and the location layer before calling onMapReady and
 * subscribing to taps and move-end events. Most public members read the lateinit mapboxViewport
 * directly, so they need a ready map. Raster layers added through addLayer are kept in
 * activeRasterLayers so that a change of animationMode can reconfigure their animators.
 */
package com.weather.mapsdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

import androidx.core.view.drawToBitmap

import com.weather.mapsdk.enums.CustomAttributionAnchor
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapMarkerTapCallback
import com.weather.mapsdk.interfaces.OnTWCMapMoveEndListener
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.interfaces.OnTWCMapStyleResolveCallback
import com.weather.mapsdk.interfaces.OnTWCMapTouchEventCallback
import com.weather.mapsdk.interfaces.TWCMapSDKEventCallbacks
import com.weather.mapsdk.layers.LocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.Offset
import com.weather.mapsdk.models.radar.LocalRadar
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.LocationHelper
import com.weather.mapsdk.utils.WLatLng
import com.weather.mapsdk.utils.getLayerIdsBetween
import com.weather.mapsdk.utils.loadBitmapFrom
import com.weather.mapsdk.utils.replace
import com.weather.pangea.core.Point
import com.weather.pangea.core.Round
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewport
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.ViewOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.visual.add

import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only the two-argument and three-argument constructors exist, so the view comes from XML
 * inflation or explicit attributes. Nothing is shown until initMap succeeds and prepareMap adds
 * the MapView as a child.
 */
class TWCMapView : FrameLayout {

    /**
     * Assigned only inside the MapboxViewport.create callback in prepareMap. Reading it earlier
     * throws UninitializedPropertyAccessException, which is why isMapViewInitialized checks it.
     */
    internal lateinit var mapboxViewport: MapboxViewport
    /**
     * Set from the successful auth callback in initMap; it stays null if authentication fails.
     */
    private var mapOptions: MapOptions? = null
    /**
     * Read each time a move-end event fires, so replacing it through setMapMoveEndListener takes
     * effect without a new subscription.
     */
    private var mapMoveEndCallback: OnTWCMapMoveEndListener? = null

    /**
     * Public tap listener from setTouchListener; it receives the features list object itself.
     */
    internal var mapTouchEventCallback: OnTWCMapTouchEventCallback? = null
    /**
     * Second tap listener; handleTapEvent calls it after the public one and gives it a copy of the
     * features list.
     */
    internal var mapTouchEventCallbackInternal: OnTWCMapTouchEventCallback? = null
    /**
     * Prefix and postfix are pasted into validMarkerPattern unescaped; neither contains regex
     * metacharacters, so both match literally, and the capture group between them may be empty, as
     * in user__marker.
     */
    internal val MARKER_PREFIX = "user_"
    internal val MARKER_POSTFIX = "_marker"

    /**
     * Matches marker ids of the form user_<name>_marker
     */
    val validMarkerPattern = Regex("^$MARKER_PREFIX(.*)$MARKER_POSTFIX$")

    /**
     * Both bitmaps start from the same default drawable. Secondary constructor bodies run after
     * the property initializers, so these values replace the null initializers. If loadBitmapFrom
     * yields null, the fields stay null and the location layers later get a null bitmap.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gpsLocationBitmap = loadBitmapFrom(context, R.drawable.current_selected_location)
        userLocationBitmap = loadBitmapFrom(context, R.drawable.current_selected_location)
    }

    /**
     * Delegates with defStyleAttr 0, meaning no default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Created in prepareMap before the viewport exists; it becomes a child of this layout only
     * once the viewport callback runs.
     */
    private lateinit var mapView: MapView

    // Track active raster layers for reconfiguration
    private val activeRasterLayers = mutableListOf<TWCMapSDKRasterLayer>()

    /**
     * The setter pushes the new drawable to the map at once, so assigning it before the map is
     * ready reads an uninitialized mapboxViewport. The initial value is a plain initializer and
     * does not run the setter.
     */
    var puckLocationImage: Int = R.drawable.current_selected_location
        set(value) {
            field = value
            setGPSLocationImage(value)
        }

    /**
     * The setter stores the drawable and registers it as the user location image; it needs a ready
     * map, like puckLocationImage.
     */
    var puckUserLocationImage: Int = R.drawable.current_selected_location
        set(value) {
            field = value
            setUserLocationImage(value)
        }


    /**
     * Used by prepareMap when the GPS location layer is first added. It is replaced by each
     * setGPSLocationImage call that produces a bitmap.
     */
    private var gpsLocationBitmap: Bitmap? = null
    /**
     * Passed to addCustomLocationLayer each time setUserLocation shows the location.
     */
    private var userLocationBitmap: Bitmap? = null


    /**
     * Defaults to COMBINED. The setter acts only on a real change, so assigning the current mode
     * logs nothing and leaves the animators alone.
     */
    var animationMode: TWCMapSDKAnimationMode = TWCMapSDKAnimationMode.COMBINED
        set(value) {
            if (field != value) {
                val oldMode = field
                field = value
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Animation mode changed from $oldMode to $value")
                // Reconfigure all existing raster layers with new animation mode
                reconfigureRasterLayersForAnimationMode(value)
            }
        }

    /**
     * Loads the drawable. When decoding yields a bitmap, it stores the bitmap and restyles the GPS
     * location layer; a null bitmap leaves both the field and the map unchanged.
     */
    fun setGPSLocationImage(resourceId: Int) {
        val bitmap = loadBitmapFrom(context, resourceId)
        bitmap?.let {
            gpsLocationBitmap = it
            TWCMapSDKInitializer.get(context).updateLocationLayerImageStyle(mapboxViewport, it)
        }
    }

    /**
     * A null bitmap is ignored; otherwise this takes the same store-and-restyle path as the
     * resource overload.
     */
    fun setGPSLocationImage(bitmap: Bitmap?) {
        bitmap?.let {
            gpsLocationBitmap = it
            TWCMapSDKInitializer.get(context).updateLocationLayerImageStyle(mapboxViewport, it)
        }
    }


    /**
     * The androidx drawToBitmap extension renders the view's current drawing and requires the view
     * to be laid out already, so pass a view that has been measured and laid out.
     */
    fun setGPSLocationImage(view: View?) {
        view?.let {
            val bitmap = view.drawToBitmap()
            bitmap?.let {
                gpsLocationBitmap = it
                TWCMapSDKInitializer.get(context).updateLocationLayerImageStyle(mapboxViewport, it)
            }
        }
    }

    /**
     * Removes whatever image is registered under the puckUserLocationImage key before adding the
     * new bitmap, so the key ends up holding only this one. The field is also updated for later
     * setUserLocation calls.
     */
    fun setUserLocationImage(resourceId: Int) {
        val bitmap = loadBitmapFrom(context, resourceId)
        bitmap?.let {
            userLocationBitmap = it
            mapboxViewport.images.remove("puckUserLocationImage")
            mapboxViewport.images.add("puckUserLocationImage", it)
        }
    }

    /**
     * Null is ignored; a bitmap follows the same replace-under-key path as the resource overload.
     */
    fun setUserLocationImage(bitmap: Bitmap?) {
        bitmap?.let {
            userLocationBitmap = it
            mapboxViewport.images.remove("puckUserLocationImage")
            mapboxViewport.images.add("puckUserLocationImage", it)
        }
    }

    /**
     * Takes a snapshot of the view as a bitmap and then follows the same replace-under-key path.
     * The view must already be laid out.
     */
    fun setUserLocationImage(view: View?) {
        view?.let {
            val bitmap = view.drawToBitmap()
            bitmap?.let {
                userLocationBitmap = it
                mapboxViewport.images.remove("puckUserLocationImage")
                mapboxViewport.images.add("puckUserLocationImage", it)
            }
        }
    }

    /**
     * When showUserLocation is true and the coordinates are valid, any existing custom location
     * layer is removed and a fresh one added, so at most one is kept. Invalid coordinates leave
     * whatever is shown untouched. False removes the layer whatever the coordinates. GeoPoint
     * takes longitude first, matching the order used throughout this class.
     */
    fun setUserLocation(lat: Double, long: Double, showUserLocation: Boolean) {
        TWCMapSDKInitializer.get(context).apply {
            if (showUserLocation) {
                if (LocationHelper.isValidLatLong(lat, long)) {
                    removeCustomLocationLayer(mapboxViewport)
                    addCustomLocationLayer(mapboxViewport, GeoPoint(long, lat), userLocationBitmap)
                }
            } else {
                removeCustomLocationLayer(mapboxViewport)
            }
        }
    }


    /**
     * Reconfigure all existing raster layers when animation mode changes
     */
    private fun reconfigureRasterLayersForAnimationMode(animationMode: TWCMapSDKAnimationMode) {
        // Nothing to do before the map is ready or when no raster layer has been added; layers
        // added later configure their animators in addLayer instead.
        if (!isMapViewInitialized() || activeRasterLayers.isEmpty()) return

        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Reconfiguring ${activeRasterLayers.size} raster layers for animation mode: $animationMode")

        // Layers whose parent is a TWCMapSDKLocalRadarLayer are handed to that parent's own
        // reconfigureAnimator and skipped. Every other layer is reconfigured from its first
        // observed and first future Pangea layers, with null passed for any side it lacks.
        activeRasterLayers.forEach { layer ->
            if (layer.getParentLayer() is TWCMapSDKLocalRadarLayer) {
                (layer.getParentLayer() as TWCMapSDKLocalRadarLayer).reconfigureAnimator(animationMode)
                return@forEach
            }
            // Find observed and future layers for this raster layer
            val rasterLayers = layer.getPangeaLayers()
            // Layers are classified by id through TWCMapSDKRasterLayer.isObservedLayer and
            // isFutureLayer; only the first match of each kind is used below.
            val observedLayers = rasterLayers.filter { TWCMapSDKRasterLayer.isObservedLayer(it.id) }
            val futureLayers = rasterLayers.filter { TWCMapSDKRasterLayer.isFutureLayer(it.id) }

            // layerChanged = true tells configureAnimator this call comes from a mode switch
            // rather than from a source change or the first setup.
            layer.configureAnimator(
                layerInfo = layer.type,
                currentSource = (observedLayers.firstOrNull() as? RasterLayer)?.source as? SunRasterSource,
                currentLayer = observedLayers.firstOrNull() as? RasterLayer,
                futureSource = (futureLayers.firstOrNull() as? RasterLayer)?.source as? SunRasterSource,
                futureLayer = futureLayers.firstOrNull() as? RasterLayer,
                animationMode = animationMode,
                layerChanged = true,
            )
        }
    }

    /**
     * The attribution and the logo get the same anchor, then pixel offsets on the x axis set them
     * apart. When isEnabled is true, the attribution is shifted 88dp beyond the offset; otherwise
     * the logo is shifted 26dp beyond it. Example at density 2.0 with Offset(10, 10) and isEnabled
     * false: the attribution goes to (10, 10) and the logo to (52 + 10, 10) = (62, 10).
     */
    fun setAttributionLogoPosition(
        activity: Activity?,
        anchor: CustomAttributionAnchor,
        offset: Offset,
        isEnabled: Boolean,
    ) {
        if (isMapViewInitialized()) {
            mapboxViewport.attribution.setAnchor(anchor.toPangea())
            mapboxViewport.logo.setAnchor(anchor.toPangea())

            // Pixel sizes of the 26dp and 88dp shifts; dpToPx scales by the current display
            // density.
            val buttonSize = dpToPx(context, 26f)
            val buttonX = dpToPx(context, 88f)

            var overflowXValue = offset.xPosition
            var overflowYValue = offset.yPosition

            // Without an activity the offsets are used as given, which is how prepareMap calls
            // this. Each axis is checked on its own: an x of 2000 in a window 1080 px wide becomes
            // 1080 / 2 = 540 by integer division, while an in-range y is kept.
            if (activity != null) {
                // Halve offsets that fall outside the device dimensions
                val (deviceWidth, deviceHeight) = getDeviceWidthAndHeight(activity)
                if (overflowXValue > deviceWidth) {
                    overflowXValue = deviceWidth / 2
                }
                if (overflowYValue > deviceHeight) {
                    overflowYValue = deviceHeight / 2
                }
            }

            if (isEnabled) {
                val shiftedX = buttonX + overflowXValue.toDouble()
                mapboxViewport.attribution.offset = Point(shiftedX, overflowYValue.toDouble())
                mapboxViewport.logo.offset = Point(overflowXValue.toDouble(), overflowYValue.toDouble())
            } else {
                // In this branch shiftedX is the logo's x, while the attribution keeps the raw
                // offset.
                val shiftedX = buttonSize + overflowXValue.toDouble()
                mapboxViewport.attribution.offset = Point(overflowXValue.toDouble(), overflowYValue.toDouble())
                mapboxViewport.logo.offset = Point(shiftedX, overflowYValue.toDouble())
            }
        } else {
            // Calls made before the viewport exists only log at Error level and change nothing.
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) Log.e("MapSDKv2", "${TWCMapView::class.java.simpleName}: MapView not initialized")
        }
    }

    companion object {
        /**
         * GeoPoint takes longitude then latitude, and prepareMap passes this point's latitude and
         * longitude fields by name to setMapCenter, so the order is kept.
         */
        private val defaultMapCenter = GeoPoint(-71.2, 42.5)
    }

    /**
     * Throws TWCMapException at once when no MapSdkOptions or API key is registered in
     * TWCMapSDK.optionsHolder. Otherwise authentication runs with the API key and the local radar
     * key. onTWCMapReadyCallback is reached only through prepareMap after success; on failure the
     * message is logged and the callback is never called.
     */
    fun initMap(
        style: TWCMapSDKStyle,
        onTWCMapReadyCallback: OnTWCMapReadyCallback,
    ) {
        val sdkOptions = TWCMapSDK.optionsHolder[TWCOptions.MapSdkOptions] as? MapSdkOptions
        val apiKey = sdkOptions?.apiKey ?: throw TWCMapException("Missing required API KEY for MapSDK.")

        TWCMapSDK.getInstance(context).authenticateSDK(
            apiKey,
            sdkOptions.localRadarKey,
            object : OnTWCMapSDKAuthCallback {
                // mapOptions is stored before prepareMap, so it is already set by the time
                // onMapReady runs.
                override fun onAuthSuccess(mapOptions: MapOptions) {
                    this@TWCMapView.mapOptions = mapOptions
                    prepareMap(mapOptions, onTWCMapReadyCallback, style)
                }

                override fun onAuthFailure(message: String) {
                    if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) Log.e("MapSDKv2", "${this::class.java.simpleName}: $message")
                    // Do NOT call prepareMap on failure
                }
            },
        )
    }

    /**
     * Returns an empty list when the SDK is not authenticated or no LocalRadarOptions entry is
     * stored. Otherwise the stored entry is read as a RadarStatusResponse and its localRadars are
     * flattened.
     */
    fun getLocalRadarSiteInfo() : List<LocalRadarSiteInfo> {
        return if(TWCMapSDK.isAuthenticated()){
            val options = TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions]
            if(options != null){
                val localRadarSiteInfo = (options as RadarStatusResponse).localRadars
                return flatLocalRadarSiteInfo(localRadarSiteInfo)
            }
            emptyList()
        }else{
            emptyList()
        }
    }


    /**
     * Builds one LocalRadarSiteInfo per LocalRadar, in input order, in a list sized up front. When
     * a radar has no market, the market name and all three icon fields are null. An empty input
     * gives an empty list.
     */
    private fun flatLocalRadarSiteInfo(localRadarSiteInfo : ArrayList<LocalRadar>) : ArrayList<LocalRadarSiteInfo> {
        val list : ArrayList<LocalRadarSiteInfo> = ArrayList(localRadarSiteInfo.size)
        localRadarSiteInfo.forEach { localRadar ->
            list.add(LocalRadarSiteInfo(
                siteId = localRadar.siteId,
                status = localRadar.status,
                marketName = localRadar.market?.name,
                marketMenuIcon = localRadar.market?.menuIcon,
                onlineIcon = localRadar.market?.mapIconOnline,
                offlineIcon = localRadar.market?.mapIconOffline,
                latitude = localRadar.latitude,
                longitude = localRadar.longitude
            ))
        }
        return list
    }


    /**
     * Order matters inside the viewport callback. mapboxViewport must be assigned first, since
     * every following call reads it. onMapReady runs only after the basemap, zoom 7, center,
     * disabled rotation and tilt, attribution and GPS location layer are in place. The tap and
     * move-end subscriptions are made after onMapReady returns.
     */
    private fun prepareMap(
        mapOptions: MapOptions,
        onTwcMapReadyCallback: OnTWCMapReadyCallback,
        twcMapSDKStyle: TWCMapSDKStyle,
    ) {
        val viewportOptions =
            MapViewportOptions()
                .apply {
                    animator = Animator()
                }
        // Only the MapView exists after this line; isMapViewInitialized stays false until the
        // create callback assigns mapboxViewport.
        mapView = MapView(context, viewportOptions)

        // The callback runs once the viewport has loaded with the API key from the auth result;
        // only then is the MapView added to this layout.
        MapboxViewport.create(
            mapView,
            mapOptions.apiKey,
        ) { viewport ->
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Map loaded successfully.")
            mapboxViewport = viewport
            addView(mapView)

            // changeBasemap returns early when the viewport's basemap already equals this style.
            // Otherwise it swaps the style and rebuilds the road and label group layers.
            changeBasemap(mapboxViewport, twcMapSDKStyle.styleUri)
            setZoomLevel(7.0)
            setMapCenter(defaultMapCenter.latitude, defaultMapCenter.longitude)

            mapboxViewport.behaviors.isRotating = false
            mapboxViewport.behaviors.isTilting = false
            // No activity is passed, so the 10 px offsets skip the window-size check.
            setAttributionLogoPosition(
                null,
                CustomAttributionAnchor.TOP_RIGHT,
                Offset(10, 10),
                false,
            )
            // Adds the GPS location layer with the bitmap loaded in the constructor or set earlier
            // through setGPSLocationImage.
            TWCMapSDK.getInstance(context).addLocationLayer(mapboxViewport, true, gpsLocationBitmap)

            onTwcMapReadyCallback.onMapReady(this)

            handleTapEvent()
            handleMapMoveEndEvent()
        }
    }

    /**
     * Subscribed once per prepareMap; with no listener set, the event is ignored.
     */
    private fun handleMapMoveEndEvent() {
        mapboxViewport.moveEnded.subscribe {
            mapMoveEndCallback?.onMapMoved()
        }
    }

    fun setMapMoveEndListener(onTWCMapMoveEndEventCallback: OnTWCMapMoveEndListener) {
        this.mapMoveEndCallback = onTWCMapMoveEndEventCallback
    }

    /**
     * A null isAnimate behaves like false, because only == true enables animation in setMapCenter.
     */
    fun setCenter(
        lat: Double,
        lon: Double,
        isAnimate: Boolean?,
    ) {
        setMapCenter(lat, lon, isAnimate)
    }

    /**
     * Changes center and zoom together in one move.
     */
    fun setCenter(
        lat: Double,
        lon: Double,
        zoom: Double,
        isAnimate: Boolean?,
    ) {
        setMapCenter(lat, lon, zoom, isAnimate)
    }

    /**
     * An animated move lasts 750 ms; without animation the center jumps at once. Either way the
     * zoom level is kept.
     */
    fun setMapCenter(
        latitude: Double,
        longitude: Double,
        isAnimate: Boolean? = false,
    ) {
        if (isAnimate == true) {
            val animationOptions =
                AnimationOptions(
                    TimeSpan(milliseconds = 750L),
                    zoom = true,
                    geocenter = true,
                )
            mapboxViewport.center(GeoPoint(longitude, latitude), animationOptions)
        } else {
            mapboxViewport.center(GeoPoint(longitude, latitude))
        }
        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Center updated to: [$latitude,$longitude]")
    }

    /**
     * Center and zoom go into one ViewOptions so they change in a single move, animated over 750
     * ms only when isAnimate is true.
     */
    fun setMapCenter(
        latitude: Double,
        longitude: Double,
        zoomLevel: Double,
        isAnimate: Boolean?,
    ) {
        val viewOptions =
            ViewOptions()
                .withGeoCenter(GeoPoint(longitude, latitude))
                .withZoomLevel(zoomLevel)
        if (isAnimate == true) {
            val animationOptions =
                AnimationOptions(
                    TimeSpan(milliseconds = 750L),
                    zoom = true,
                    geocenter = true,
                )
            mapboxViewport.move(viewOptions, animationOptions)
        } else {
            mapboxViewport.move(viewOptions)
        }
        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Center updated to: [$latitude,$longitude] with ZoomLevel: $zoomLevel")
    }

    /**
     * Runs asynchronously once the style is available. Style layers between the Bottom and Middle
     * Data Group markers become the road geo layer, and those between Middle and Top become the
     * labels geo layer. replace swaps them in under the same names that changeBasemap emptied.
     */
    private fun addGeoLayer(mapboxViewport: MapboxViewport) {
        mapboxViewport.engine.getStyle { style ->
            val roadLayerIds =
                style.getLayerIdsBetween(
                    "Bottom Data Group",
                    "Middle Data Group",
                )
            val roadLabelIds =
                style.getLayerIdsBetween(
                    "Middle Data Group",
                    "Top Data Group",
                )
            val roadLayerGeo = MapboxGeoLayer(roadLayerIds, "Basemap Road Layers")
            val roadLabelGeo = MapboxGeoLayer(roadLabelIds, "Basemap Labels Layers")
            mapboxViewport.layers.replace(roadLayerGeo)
            mapboxViewport.layers.replace(roadLabelGeo)
        }
    }

    /**
     * A styleId equal to the current basemap returns early. Otherwise the two named geo layers are
     * first replaced by empty ones, so they hold no layer ids from the old style while the new one
     * loads. The callback then refills them from the new style when the viewport is a
     * MapboxViewport.
     */
    private fun changeBasemap(
        mapViewport: MapViewport,
        styleId: Any,
    ) {
        if (mapViewport.basemap == styleId) return
        mapViewport.layers.replace(MapboxGeoLayer(emptyList(), "Basemap Road Layers"))
        mapViewport.layers.replace(MapboxGeoLayer(emptyList(), "Basemap Labels Layers"))
        mapViewport.changeBasemap(styleId) {
            when (mapViewport) {
                is MapboxViewport -> addGeoLayer(mapViewport)
            }
        }
    }


    /**
     * Does nothing before the map is ready. Custom1 to Custom3 take their URI from styleResolver
     * and throw TWCMapException when the resolver is null or returns null; other styles use their
     * own styleUri. The success log calls styleValue a second time.
     */
    fun setStyle(
        style: TWCMapSDKStyle,
        styleResolver: OnTWCMapStyleResolveCallback?,
    ) {
        if (!isMapViewInitialized()) return

        val isCustomStyle = listOf(TWCMapSDKStyle.Custom1, TWCMapSDKStyle.Custom2, TWCMapSDKStyle.Custom3).contains(style)
        if (isCustomStyle) {
            styleResolver?.styleValue()?.let { styleUri ->
                changeBasemap(mapboxViewport, styleUri)
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Style updated to: ${styleResolver.styleValue()}")
            } ?: throw TWCMapException("Custom Style requires [OnTWCMapStyleResolveCallback] to be passed as an argument")
        } else {
            changeBasemap(mapboxViewport, style.styleUri)
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Style updated to: ${style.styleUri}")
        }
    }

    /**
     * Changes zoom only. An animated change takes 750 ms with the same flags as setMapCenter.
     */
    fun setZoomLevel(
        zoomLevel: Double,
        isAnimate: Boolean = false,
    ) {
        if (isAnimate) {
            val animationOptions =
                AnimationOptions(
                    TimeSpan(milliseconds = 750L),
                    zoom = true,
                    geocenter = true,
                )
            mapboxViewport.zoom(zoomLevel, animationOptions)
        } else {
            mapboxViewport.zoom(zoomLevel)
        }
        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Zoom-level updated to: $zoomLevel")
    }

    // Additional helper method to get current map center
    val cameraPosition: WLatLng
        get() = mapCenter

    /**
     * Read fresh from the viewport on every access, so it needs a ready map; cameraPosition
     * returns the same value.
     */
    val mapCenter: WLatLng
        get() {
            val lat = mapboxViewport.geoCenter.latitude
            val lng = mapboxViewport.geoCenter.longitude
            return WLatLng(lat, lng)
        }

    /**
     * Saved under TEMP_UNIT in the private MAP_SETTINGS preferences with apply, which writes in
     * the background. The preferences belong to the app, so every TWCMapView in it reads the same
     * unit.
     */
    fun setUnits(value: TWCMapSDKUnits) {
        // Store the selected temperature unit in shared preferences
        context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE).edit().putInt("TEMP_UNIT", value.value).apply()
    }

    /**
     * Falls back to the stored int 1 when nothing was saved; TWCMapSDKUnits.fromInt decides which
     * unit that is.
     */
    fun getUnits(): TWCMapSDKUnits {
        // Retrieve the stored temperature unit from shared preferences
        val storedUnit = context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE).getInt("TEMP_UNIT", 1)
        return TWCMapSDKUnits.fromInt(storedUnit)
    }

    /**
     * Reads the viewport's current zoom, so the map must be ready.
     */
    fun getZoomLevel() = mapboxViewport.zoomLevel


    /**
     * Returns false without adding anything when isSupportedLayerType denies the layer, when a
     * local radar layer has no sites, or when a lightning feature layer has an invalid point.
     * Otherwise each Pangea layer from setupLayer has its source registered under the source id
     * and is added to the viewport, and raster layers are also tracked and animated. The return
     * value is the result for the last Pangea layer processed, and false when setupLayer returns
     * none.
     */
    fun addLayer(twcMapSDKLayer: TWCMapSDKLayer): Boolean {
        if (!isSupportedLayerType(twcMapSDKLayer)) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) Log.e("MapSDKv2", "${TWCMapView::class.java.simpleName}: ${context.getString(R.string.no_layer_access)}")
            return false
        }

        // Check for local radar sites if it's a local radar layer
        if (twcMapSDKLayer is TWCMapSDKLocalRadarLayer) {
            if (twcMapSDKLayer.localRadarSites.isEmpty()) {
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Error)) Log.e("MapSDKv2", "${TWCMapView::class.java.simpleName}: Add layer failed, No valid local radar sites found")
                return false
            }
        }

        // Lightning layers carry a geoPoint in their type; an invalid latitude or longitude
        // rejects the layer without logging.
        if (twcMapSDKLayer is TWCMapSDKFeatureLayer && twcMapSDKLayer.type == TWCMapSDKFeatureLayerType.Lightning) {
            val latitude = twcMapSDKLayer.type.geoPoint.latitude
            val longitude = twcMapSDKLayer.type.geoPoint.longitude
            if (!LocationHelper.isValidLatLong(latitude, longitude)) {
                return false
            }
        }

        var layerCreated = false

        // These init calls run before setupLayer builds the Pangea layers; local radar layers also
        // receive this view and the current animationMode.
        if (twcMapSDKLayer is TWCMapSDKFeatureLayer) {
            twcMapSDKLayer.initStyler(context, mapboxViewport)
        }

        if(twcMapSDKLayer is LocalRadarLayer) {
            twcMapSDKLayer.init(mapboxViewport)
        }

        if (twcMapSDKLayer is TWCMapSDKLocalRadarLayer) {
            twcMapSDKLayer.init(this, mapboxViewport, animationMode)
        }

        val pangeaLayers = twcMapSDKLayer.setupLayer()
        pangeaLayers.forEach { pangeaLayer ->
            val source =
                when (pangeaLayer) {
                    is RasterLayer -> pangeaLayer.source
                    is FeatureLayer -> pangeaLayer.source
                    is OverlayLayer -> pangeaLayer.source
                    else -> null
                }

            // Add the source and layer to the viewport
            source?.let { mapboxViewport.sources.add(it.id, it) }

            // Feature layers and overlays are appended with add. Everything else is inserted at
            // the position that Basemap Road Layers holds, rather than appended.
            layerCreated =
                when {
                    twcMapSDKLayer is TWCMapSDKFeatureLayer || pangeaLayer is OverlayLayer ->
                        mapboxViewport.layers.add(pangeaLayer.id, pangeaLayer)
                    else -> mapboxViewport.layers.insert(
                        pangeaLayer.id, pangeaLayer, mapboxViewport.layers.indexOf(
                            "Basemap Road Layers"
                        )
                    )
                }

            // The source and the layer are activated only after a successful add. The location
            // layers are then raised again, so the puck stays above the new layer.
            if (layerCreated) {
                source?.activate()
                pangeaLayer.activate()
                // Add location layer image (user puck) on the top of all layers
                arrangeLocationLayerToTop()
            }
        }
        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Layer added -> [$layerCreated]")

        // If it's a raster layer, keep track of it and add animator
        if (twcMapSDKLayer is TWCMapSDKRasterLayer) {
            // Tracking lets later animationMode changes reach this layer, and removeLayer drops it
            // again. Adding the same layer twice puts it in the list twice.
            activeRasterLayers.add(twcMapSDKLayer)
            twcMapSDKLayer.setMapViewReference(this)

            // Call addAnimator for all raster layers
            val observedLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isObservedLayer(it.id) }
            val futureLayers = pangeaLayers.filter { TWCMapSDKRasterLayer.isFutureLayer(it.id) }

            val observedSource = (observedLayers.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
            val observedRasterLayer = observedLayers.firstOrNull() as? RasterLayer
            val futureSource = (futureLayers.firstOrNull() as? RasterLayer)?.source as? SunRasterSource
            val futureRasterLayer = futureLayers.firstOrNull() as? RasterLayer

            addAnimator(twcMapSDKLayer, observedSource, observedRasterLayer, futureSource, futureRasterLayer)

            val animator = mapboxViewport.animator
            // Frame labels use the device's 12-hour or 24-hour time format, taken from the
            // context.
            val frameLabelFormatter = android.text.format.DateFormat.getTimeFormat(context)
            twcMapSDKLayer.attach(animator, frameLabelFormatter)
            // Each state change is mirrored into the layer's animatorInfoState and
            // animatorProgressState holders. A new subscription is made every time a raster layer
            // goes through addLayer.
            twcMapSDKLayer.stateChanged.subscribe { state ->
                twcMapSDKLayer.animatorInfoState.value = state
                twcMapSDKLayer.animatorProgressState.value = state.progress
                if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i(
                    "MapSDKv2",
                    "${TWCMapView::class.java.simpleName}: MapAnimation -> TotalFrames[${state.frameCount}], CurrentFrame[${state.frameNumber}], At[${state.time}], HavingProgress[${state.progress}], Playing[${state.isPlaying}]",
                )
            }
        }
        return layerCreated
    }

    /**
     * Undoes addLayer: local radar cleanup, untracking and clear come first. Then each Pangea
     * layer's source is deactivated and removed from the viewport by id before the layer itself is
     * deactivated and removed. The layer's source and layer lists are emptied afterwards, so a
     * second call finds nothing to remove. The logged result is that of the last Pangea layer.
     */
    fun removeLayer(twcMapSDKLayer: TWCMapSDKLayer) {
        if (twcMapSDKLayer is TWCMapSDKLocalRadarLayer) {
            twcMapSDKLayer.removeTWCMapSDKLocalRadarLayer()
        }

        if (twcMapSDKLayer is TWCMapSDKRasterLayer) {
            activeRasterLayers.remove(twcMapSDKLayer)
        }

        twcMapSDKLayer.clear()
        var isLayerRemoved = false
        twcMapSDKLayer.getPangeaLayers().forEach { layer ->
            val source =
                when (layer) {
                    is RasterLayer -> layer.source
                    is FeatureLayer -> layer.source
                    is OverlayLayer -> layer.source
                    else -> null
                }
            source?.deactivate()
            if (source != null) {
                mapboxViewport.sources.remove(source.id)
            }
            layer.deactivate()
            isLayerRemoved = mapboxViewport.layers.remove(layer.id)
        }

        twcMapSDKLayer.getPangeaSources().clear()
        twcMapSDKLayer.getPangeaLayers().clear()
        if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) Log.i("MapSDKv2", "${TWCMapView::class.java.simpleName}: Layer removed -> [${isLayerRemoved}]")
    }

    /**
     * Nothing is allowed before authentication. Once authenticated, raster, feature and alert
     * layers follow isWeatherDataAllowed, both local radar layer types are always allowed, and any
     * other layer type is refused.
     */
    private fun isSupportedLayerType(layer: TWCMapSDKLayer): Boolean {
        val isAuthenticated = TWCMapSDK.isAuthenticated()
        if (isAuthenticated) {
            val weatherDataAllowed = TWCMapSDK.isWeatherDataAllowed()
            when (layer) {
                is TWCMapSDKRasterLayer -> return weatherDataAllowed
                is TWCMapSDKFeatureLayer -> return weatherDataAllowed
                is TWCMapSDKAlertLayer -> return weatherDataAllowed
                is TWCMapSDKLocalRadarLayer -> return true
                is LocalRadarLayer -> return true
                else -> return false
            }
        }
        return false
    }

    /**
     * Each tap launches a coroutine on the main dispatcher. It awaits handleTapEventCoroutine to
     * fill allResolvedLayers and features for the screen point, then notifies both listeners on
     * the main thread. isPointInsideBounds is true exactly when at least one layer resolved, even
     * if no feature was found.
     */
    private fun handleTapEvent() {
        mapboxViewport.touch.tap.subscribe { touch ->
            val allResolvedLayers: MutableSet<TWCMapSDKLayer> = mutableSetOf()
            val features: ArrayList<TWCMapSDKFeature> = arrayListOf()
            val point = touch.screenPoint
            // Check if the point is inside any floating layer type
            var isPointInsideBounds = false
            CoroutineScope(Dispatchers.Main).launch {
                twcMapSDKLayersExtensions.handleTapEventCoroutine(
                    allResolvedLayers,
                    features,
                    this@TWCMapView,
                    point,
                )
                // Check if we found any layer types at the point, even if there were no TWCMapSDKFeatures
                isPointInsideBounds = allResolvedLayers.isNotEmpty()

                if (allResolvedLayers.isNotEmpty()) {
                    mapTouchEventCallback?.onTouching(
                        point = point,
                        features = features,
                        isPointInsideBounds = isPointInsideBounds,
                    )
                    // The internal listener gets its own copy, taken after the public listener
                    // returns, so the two never share one list object.
                    mapTouchEventCallbackInternal?.onTouching(
                        point = point,
                        features = ArrayList(features),
                        isPointInsideBounds = isPointInsideBounds,
                    )
                } else {
                    // When no layer resolved, both listeners get new empty lists and
                    // isPointInsideBounds is false.
                    mapTouchEventCallback?.onTouching(
                        point = point,
                        features = arrayListOf(),
                        isPointInsideBounds = isPointInsideBounds,
                    )
                    mapTouchEventCallbackInternal?.onTouching(
                        point = point,
                        features = arrayListOf(),
                        isPointInsideBounds = isPointInsideBounds,
                    )
                }
            }
        }
    }

    // Places alert features ahead of all other features
    internal fun makeAlertsInTop(features: ArrayList<TWCMapSDKFeature>): ArrayList<TWCMapSDKFeature> {
        // An empty list is returned as the same object; otherwise a new list is built. partition
        // keeps the original order inside each group, so [A, alert1, B, alert2] becomes [alert1,
        // alert2, A, B].
        if (features.isEmpty()) return features
        val (alerts, others) = features.partition { it is TWCMapSDKAlertFeature }
        return ArrayList(alerts + others)
    }

    // Known country codes are kept, any other non-empty code maps to "EU"
    internal fun getCountryCode(countryCode: String?): String? {
        // Null and empty both give null, not EU. For example, KR stays KR, while FR, or a
        // lowercase us, becomes EU.
        if (countryCode.isNullOrEmpty()) return null
        return when (countryCode) {
            "US", "KR", "JP", "CA", "AU" -> countryCode
            else -> "EU"
        }
    }

    internal fun isLocalRadar(layers: Map<String, *>): Boolean {
        // Only the key is checked, so a LocalRadarLayer entry mapped to null still counts.
        return layers.containsKey("LocalRadarLayer")
    }

    internal fun isValidType(layerId: String): Boolean {
        // Only the text after the last underscore is compared, exactly and case-sensitively. An id
        // with no underscore is compared whole, so map_StormCells and plain Earthquakes are valid,
        // while map_stormcells is not.
        return when (layerId.substringAfterLast("_")) {
            "TropicalTracks", "StormCells", "TestTropicalTracks", "Earthquakes", "Alerts Layer" -> true
            else -> false
        }
    }

    /**
     * Registers handlers on the changed event of each non-null source that rerun configureAnimator
     * with the same four objects, then configures once right away. Each call adds new handlers, so
     * calling it twice for one layer reconfigures twice per change.
     */
    private fun addAnimator(layer: TWCMapSDKRasterLayer, oSource: SunRasterSource?, observed: RasterLayer?, fSource: SunRasterSource?, future: RasterLayer?) {
        // Reconfigure when the observed radar source changes
        oSource?.changed?.plusAssign {
            layer.configureAnimator(layer.type, oSource, observed, fSource, future)
        }

        // Reconfigure when the future source changes
        fSource?.changed?.plusAssign {
            layer.configureAnimator(layer.type, oSource, observed, fSource, future)
        }

        // Configure the animator
        layer.configureAnimator(layer.type, oSource, observed, fSource, future)
    }

    /**
     * Reads the viewport animator, which every attached raster layer shares.
     */
    fun isPlaying(): Boolean = mapboxViewport.animator.isPlaying


    /**
     * Calls play only when the animator is not playing, so a repeated call does nothing.
     */
    fun play() {
        if (mapboxViewport.animator.isPlaying.not()) {
            mapboxViewport.animator.play()
        }
    }

    /**
     * Mirrors play: stop is called only while the animator is playing.
     */
    fun stop() {
        if (mapboxViewport.animator.isPlaying) {
            mapboxViewport.animator.stop()
        }
    }

    /**
     * Converts the progress to a Double and picks the nearest frame. The playhead moves only when
     * that frame differs from the current one, so small changes within one frame cause no move.
     */
    fun setAnimationProgress(progress: Float) {
        val frame = mapboxViewport.animator.findFrame(progress.toDouble(), Round.NEAREST)
        if (frame != mapboxViewport.animator.playhead.frame) {
            mapboxViewport.animator.playhead.move(frame)
        }
    }

    /**
     * Sets the animator's dwellRate from a number of milliseconds.
     */
    fun setDwellRate(millis: Long) {
        mapboxViewport.animator.dwellRate = TimeSpan(milliseconds = millis)
    }

    fun setTouchListener(onTWCMapTouchEventCallback: OnTWCMapTouchEventCallback) {
        this.mapTouchEventCallback = onTWCMapTouchEventCallback
    }

    internal fun setInternalTouchListener(listener: OnTWCMapTouchEventCallback) {
        this.mapTouchEventCallbackInternal = listener
    }

    /**
     * CustomLocationLayer is arranged to the top first and LocationLayer second, so the GPS
     * location layer ends above the custom user location layer.
     */
    private fun arrangeLocationLayerToTop() {
        mapboxViewport.layers.arrangeToTop("CustomLocationLayer")
        mapboxViewport.layers.arrangeToTop("LocationLayer")
    }

    /**
     * True only after prepareMap's viewport callback; mapView alone is set earlier in prepareMap.
     */
    fun isMapViewInitialized(): Boolean = ::mapView.isInitialized && ::mapboxViewport.isInitialized

    /**
     * Example: 26dp at density 2.625 gives 68.25 px.
     */
    private fun dpToPx(context: Context, dp: Float): Float {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    /**
     * On API 30 and later this is the window bounds minus the system bar insets, which count even
     * while the bars are hidden. For example, bounds of 1080 x 2400 with a 63 px top inset and a
     * 126 px bottom inset give 1080 x 2211. Older versions use the display metrics width and
     * height.
     */
    private fun getDeviceWidthAndHeight(activity: Activity): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets =
                windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type
                        .systemBars(),
                )

            val deviceWidth =
                windowMetrics.bounds.width() - insets.left - insets.right
            val deviceHeight =
                windowMetrics.bounds.height() - insets.top - insets.bottom

            Pair(deviceWidth, deviceHeight)
        } else {
            // Fallback for older APIs
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    }

    // Moves the playhead to the frame nearest to the given epoch time in milliseconds
    fun setAnimatorPlayHead(time: Long) {
        // Converts the epoch milliseconds to an Instant and moves to the nearest frame. Unlike
        // setAnimationProgress, it moves the playhead even when that frame is already current.
        val newFrame = mapboxViewport.animator.findFrame(Instant.fromEpochMilliseconds(time), Round.NEAREST)
        mapboxViewport.animator.playhead.move(newFrame)
    }

    // Currently a no-op
    fun setMarkerTapEventListener(onTWCMapMarkerTapCallback: OnTWCMapMarkerTapCallback) {
    }

    // Currently a no-op
    fun setTWCMapSDKEventCallbacks(twcMapSDKEventCallbacks: TWCMapSDKEventCallbacks) {
    }
}
