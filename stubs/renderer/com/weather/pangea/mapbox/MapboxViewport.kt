// Stand-in for the map renderer: a viewport that draws nothing. It keeps the camera, the ordered layers,
// sources, images and basemap style, computes centre, zoom and bounds from the view's size with the
// engine's Mercator maths, and fires its events.
package com.weather.pangea.mapbox

import android.os.Handler
import android.os.Looper
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.createEventSource
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.ImageRegistry
import com.weather.pangea.map.LayerRegistry
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewport
import com.weather.pangea.map.SourceRegistry
import com.weather.pangea.map.ViewOptions
import com.weather.pangea.time.Animator
import com.weather.pangea.visual.Anchor
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.min

/** The viewport of a [MapView]; get one through [create]. */
class MapboxViewport private constructor(private val mapView: MapView) : MapViewport {
    private val handler = Handler(Looper.getMainLooper())
    private val cameraChangedSource = createEventSource<Unit>()
    private val zoomedSource = createEventSource<Unit>()
    private val moveEndedSource = createEventSource<Unit>()
    private val loadedSource = createEventSource<Unit>()

    override val animator: Animator = mapView.options.animator
    override val layers = LayerRegistry(this)
    val sources = SourceRegistry()
    val images = ImageRegistry()
    val attribution = Ornament(Anchor.BOTTOM_RIGHT)
    val logo = Ornament(Anchor.BOTTOM_LEFT)
    val behaviors = Behaviors()
    val touch = Touch()
    val engine = Engine()

    override var geoCenter = GeoPoint(0.0, 0.0)
        private set
    override var zoomLevel = 0.0
        private set
    override var basemap: Any? = null
        private set

    override val cameraChanged: EventSource<Unit> get() = cameraChangedSource
    /** Fires after a camera change that changed the zoom level. */
    val zoomed: EventSource<Unit> get() = zoomedSource
    /** Fires when a camera change has ended. */
    val moveEnded: EventSource<Unit> get() = moveEndedSource
    /** Fires each time a basemap style has loaded. */
    val loaded: EventSource<Unit> get() = loadedSource

    init {
        mapView.onTap = { touch.tapSource.trigger(TapEvent(it)) }
        mapView.onResize = { cameraChangedSource.trigger(Unit) }
    }

    /** The view's size in map pixels; a phone screen's until it is laid out. */
    private val size: Point
        get() {
            val density = mapView.resources.displayMetrics.density
            return if (mapView.width > 0 && mapView.height > 0) {
                Point(mapView.width / density.toDouble(), mapView.height / density.toDouble())
            } else {
                Point(1080 / density.toDouble(), 1920 / density.toDouble())
            }
        }

    override val bounds: GeoBounds
        get() {
            val northWest = toGeo(0.0, 0.0)
            val southEast = toGeo(size.x, size.y)
            return GeoBounds(northWest.longitude, southEast.latitude, southEast.longitude, northWest.latitude)
        }

    /** The place under [point] (in screen pixels). */
    fun screenToGeo(point: Point): GeoPoint {
        val density = mapView.resources.displayMetrics.density
        return toGeo(point.x / density, point.y / density)
    }

    private fun toGeo(x: Double, y: Double): GeoPoint {
        val center = MercatorProjection.convertToPixel(geoCenter, zoomLevel)
        return MercatorProjection.convertToGeoPoint(Point(center.x + x - size.x / 2, center.y + y - size.y / 2), zoomLevel)
    }

    /** Centres the camera on [geoPoint]; animated moves complete at once. */
    fun center(geoPoint: GeoPoint, options: AnimationOptions? = null) = move(ViewOptions().withGeoCenter(geoPoint), options)

    /** Sets the zoom level; animated moves complete at once. */
    fun zoom(zoomLevel: Double, options: AnimationOptions? = null) = move(ViewOptions().withZoomLevel(zoomLevel), options)

    /** Moves the camera to the centre and zoom [view] gives; animated moves complete at once. */
    @Suppress("UNUSED_PARAMETER")
    fun move(view: ViewOptions, options: AnimationOptions? = null) {
        val zoomChanged = view.zoomLevel != null && view.zoomLevel != zoomLevel
        geoCenter = view.geoCenter ?: geoCenter
        zoomLevel = view.zoomLevel ?: zoomLevel
        cameraChangedSource.trigger(Unit)
        if (zoomChanged) zoomedSource.trigger(Unit)
        moveEndedSource.trigger(Unit)
    }

    /** Centres [bounds] and zooms so that they just fit the view. */
    fun fit(bounds: GeoBounds, options: AnimationOptions? = null) {
        val northWest = MercatorProjection.convertToPixel(GeoPoint(bounds.west, bounds.north), 0.0)
        val southEast = MercatorProjection.convertToPixel(GeoPoint(bounds.east, bounds.south), 0.0)
        val center = Point((northWest.x + southEast.x) / 2, (northWest.y + southEast.y) / 2)
        val zoom = log2(min(size.x / abs(southEast.x - northWest.x), size.y / abs(southEast.y - northWest.y)))
        move(ViewOptions().withGeoCenter(MercatorProjection.convertToGeoPoint(center, 0.0)).withZoomLevel(zoom), options)
    }

    override fun changeBasemap(style: Any, onLoaded: () -> Unit) {
        basemap = style
        handler.post {
            engine.setStyle(Style(listOf("background", "Bottom Data Group", "road:$style", "Middle Data Group", "label:$style", "Top Data Group")))
            onLoaded()
            loadedSource.trigger(Unit)
        }
    }

    companion object {
        /** Makes the viewport of [mapView] and hands it to [onReady] from the main looper. */
        @Suppress("UNUSED_PARAMETER")
        fun create(mapView: MapView, apiKey: String, onReady: (MapboxViewport) -> Unit) {
            Handler(Looper.getMainLooper()).post { onReady(MapboxViewport(mapView)) }
        }
    }
}

/** A basemap style: its layer ids, bottom first. */
class Style internal constructor(val layerIds: List<String>)

/** The renderer's engine: hands out the loaded basemap style. */
class Engine internal constructor() {
    private var style: Style? = null
    private val waiting = mutableListOf<(Style) -> Unit>()

    internal fun setStyle(style: Style) {
        this.style = style
        waiting.toList().also { waiting.clear() }.forEach { it(style) }
    }

    /** Calls [onStyle] with the basemap style, once one has loaded. */
    fun getStyle(onStyle: (Style) -> Unit) {
        style?.let(onStyle) ?: waiting.add(onStyle)
    }
}

/** An ornament on the map (attribution or logo): the corner it sits in and its offset from there. */
class Ornament internal constructor(corner: Anchor) {
    /** The corner it sits in. */
    var corner = corner
        private set
    /** Its offset from [corner] in pixels. */
    var offset = Point(0.0, 0.0)

    /** Moves it to [anchor]. */
    fun setAnchor(anchor: Anchor) {
        corner = anchor
    }
}

/** Which gestures the map follows. */
class Behaviors internal constructor() {
    var isRotating = true
    var isTilting = true
}

/** Touch events on the map. */
class Touch internal constructor() {
    internal val tapSource = createEventSource<TapEvent>()
    /** Fires on a tap, with where it was. */
    val tap: EventSource<TapEvent> get() = tapSource
}

/** A tap at [screenPoint] (in screen pixels). */
data class TapEvent(val screenPoint: Point)
