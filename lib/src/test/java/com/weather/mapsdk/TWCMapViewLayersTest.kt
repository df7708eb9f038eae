/*
 * Drives the weather layers end to end through TWCMapView against the stub server, with
 * provisioning settings stored by MapTestSupport.cache. Each test makes the server offer products
 * at times taken from the library's clock, starts a map, adds layers and then checks what lands in
 * the viewport: layer order, sources, the animator's storyboard and playhead, styles, registered
 * images, or the features handed to a touch listener. Raster layers report their frame times
 * through data, which their animator data callback sets. Feature checks wait until a layer has
 * features and has stopped loading.
 */
package com.weather.mapsdk

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType.Lightning
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle
import com.weather.stubs.DataHandler.StubFeature
import java.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The weather layers, added through TWCMapView as a caller adds them: raster, feature types, alerts, taps. */
@RunWith(RobolectricTestRunner::class)
class TWCMapViewLayersTest : MapTestSupport() {
    /**
     * The last AnimatorData a raster layer's callback delivered; a test sets it to null to learn
     * whether a later change delivers any.
     */
    private var data: AnimatorData? = null

    /** The data stand-in lists times from the library's clock. */
    @Before
    fun useTheLibraryClock() {
        // Makes the server's times follow the same clock that times() reads, so expected and
        // served times agree.
        server.data.clock = { currentTime.toEpochMilliseconds() }
    }

    /**
     * Builds a raster layer whose animator data callback writes into data.
     */
    private fun raster(type: TWCMapSDKRasterLayerType) = TWCMapSDKRasterLayer(type).apply {
        setAnimatorDataCallback(object : TWCMapSDKRasterLayer.AnimatorDataCallback {
            override fun onAnimatorDataCallback(animatorData: AnimatorData) { data = animatorData }
        })
    }

    /** Epoch ms of the steps [frames] of [stepMs] from the library's clock rounded down to the step. */
    private fun times(stepMs: Long, frames: IntRange) = frames.map { currentTime.toEpochMilliseconds() / stepMs * stepMs + it * stepMs }

    private fun at(ms: Long) = Instant.fromEpochMilliseconds(ms)

    /**
     * Looks up the viewport's feature layer by id and waits until it has features and is no longer
     * loading; the assertion fails the test if that never happens.
     */
    private fun features(view: TWCMapView, id: String) = (view.mapboxViewport.layers[id] as FeatureLayer).also { layer ->
        assertTrue(waitFor { layer.features.isNotEmpty() && !layer.isLoading })
    }

    @Test
    fun radarLayerAnimatesItsObservedAndForecastTimesInTheAnimationMode() {
        // Observed radar at steps -24 through 0 and forecast at steps 1 through 12, 5 minutes
        // apart, both under the product set "set" that the granted settings name.
        server.data.raster("set", "radar", 5.minutes, -24..0)
        server.data.raster("set", "radarFcst", 5.minutes, 1..12)
        cache()
        val view = startReady()
        val viewport = view.mapboxViewport
        val animator = viewport.animator
        val layer = raster(TWCMapSDKRasterLayerType.Radar)
        assertTrue(view.addLayer(layer))
        val road = viewport.layers.indexOf("Basemap Road Layers")
        // Both sublayers sit directly below the road layer, observed first: with the road layer at
        // index r they are at r - 2 and r - 1.
        assertEquals(listOf(road - 2, road - 1), listOf("obs_radar_Radar", "fut_radarFcst_Radar").map(viewport.layers::indexOf))
        val sources = layer.getPangeaSources().toList()
        // Each source the layer hands out is the very object the viewport holds under that id.
        assertTrue(sources.all { viewport.sources[it.id] === it })

        // COMBINED: observed frames, the gap to the forecast, forecast frames; the playhead on the last observed.
        assertTrue(waitFor { data != null })
        // With a 300,000 ms step, index -24 is two hours before the current step and index 12 is
        // an hour after it.
        val observed = times(300_000, -24..0)
        val predicted = times(300_000, 1..12)
        assertEquals(AnimatorData(predicted, observed), data)
        assertEquals(at(observed[0]), animator.startTime)
        // 25 observed frames from first to last span 24 × 5 min = 2 h; the frameless part adds the
        // 5 minute gap to the first forecast; 12 forecast frames span 11 × 5 min = 55 min.
        assertEquals(listOf(FrameSpan(25, TimeSpan(2.hours)), FrameSpan(0, TimeSpan(5.minutes)), FrameSpan(12, TimeSpan(55.minutes))), animator.storyBoard)
        assertEquals(25, animator.playhead.frame)
        // The layer's info reports frame 25 of 37 (25 + 0 + 12) at the last observed time.
        assertEquals(Triple(25, 37, observed.last()), layer.animatorInfoState.value!!.let { Triple(it.frameNumber, it.frameCount, it.time) })
        // Observed frames fill the first half of the progress, forecast frames the second.
        view.setAnimationProgress(1f)
        assertEquals(1f, layer.animatorProgressState.value)

        // PAST drops the forecast: the storyboard keeps only the 25 observed frames and the
        // playhead stays on frame 25.
        view.animationMode = TWCMapSDKAnimationMode.PAST
        assertEquals(AnimatorData(emptyList(), observed), data)
        assertEquals(listOf(FrameSpan(25, TimeSpan(2.hours))), animator.storyBoard)
        assertEquals(25, animator.playhead.frame)
        // FUTURE moves the animator's start to the first forecast time and the playhead to frame
        // 1.
        view.animationMode = TWCMapSDKAnimationMode.FUTURE
        assertEquals(AnimatorData(predicted, emptyList()), data)
        assertEquals(at(predicted[0]), animator.startTime)
        assertEquals(listOf(FrameSpan(12, TimeSpan(55.minutes))), animator.storyBoard)
        assertEquals(1, animator.playhead.frame)

        view.play()
        // Advances the main looper by 500 ms so the animation can step past frame 1; the info must
        // then match the animator's time and the progress state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val playing = layer.animatorInfoState.value!!
        assertTrue(playing.isPlaying && playing.frameNumber > 1)
        assertEquals(animator.time.toEpochMilliseconds(), playing.time)
        assertEquals(playing.progress, layer.animatorProgressState.value)
        view.stop()
        assertFalse(layer.animatorInfoState.value!!.isPlaying)

        // Removing the layer takes both sublayers (index -1 means absent) and every one of its
        // sources out of the viewport.
        view.removeLayer(layer)
        assertEquals(listOf(-1, -1), listOf("obs_radar_Radar", "fut_radarFcst_Radar").map(viewport.layers::indexOf))
        assertTrue(sources.none { viewport.sources[it.id] != null })
    }

    @Test
    fun forecastOnlyLayerAnimatesItsForecastInAnyMode() {
        // Hourly forecast at steps 0 through 30, 31 steps in all.
        server.data.raster("set", "radarFcst24hr", 1.hours, 0..30)
        cache()
        val view = startReady()
        // The mode is PAST before the layer is added, yet the forecast-only layer still animates
        // its forecast.
        view.animationMode = TWCMapSDKAnimationMode.PAST
        assertTrue(view.addLayer(raster(TWCMapSDKRasterLayerType.RadarFcst24hr)))
        assertTrue(waitFor { data != null })
        // Only the next 24 hours; the current step has begun already.
        val predicted = times(3_600_000, 1..24)
        // Of the 31 served steps only 1 through 24 are expected; step 0 and steps 25 to 30 are
        // left out.
        assertEquals(AnimatorData(predicted, emptyList()), data)
        val animator = view.mapboxViewport.animator
        // 24 hourly frames from first to last span 23 hours.
        assertEquals(listOf(FrameSpan(24, TimeSpan(23.hours))), animator.storyBoard)
        // The animator starts at the first kept forecast time, on frame 1.
        assertEquals(at(predicted[0]) to 1, animator.startTime to animator.playhead.frame)
        // Without an observed window a mode change leaves the animation as it is.
        data = null
        // Clearing data first lets the null check below show that no callback fired.
        view.animationMode = TWCMapSDKAnimationMode.COMBINED
        assertEquals(null, data)
    }

    @Test
    fun rasterLayerNeedsTheDataKeyTheProductSetAndWeatherDataAccess() {
        // Without either the data key or the product set, adding a raster layer throws
        // TWCMapException; each round stores its own cache and starts a new view.
        for (missing in listOf("sunAPIKey", "productSet")) {
            cache(granted - missing)
            val view = startReady()
            assertThrows(TWCMapException::class.java) { view.addLayer(raster(TWCMapSDKRasterLayerType.Radar)) }
        }
        // Without weatherData the layer is refused quietly: addLayer returns false instead of
        // throwing.
        cache(granted - "weatherData")
        assertFalse(startReady().addLayer(raster(TWCMapSDKRasterLayerType.Radar)))
    }

    @Test
    fun everyFeatureLayerTypeShowsItsProductInItsStylersLook() {
        // Expected image per layer type, in the order of TWCMapSDKFeatureLayerType.entries; zip
        // below pairs them by position and stops at the shorter list.
        val images = listOf("twc_earthquake", "twc_temperature_plot", "twc_lightning", "twc_storm_cell", "twc_storm_cell", "twc_tropical_track", "twc_test_tropical_track")
        // A closed triangle, its first point repeated last, served only with the tropical tracks
        // product to check the area style.
        val cone = StubFeature("cone", listOf(-71.0 to 42.0, -70.0 to 42.0, -70.5 to 43.0, -71.0 to 42.0))
        for (type in TWCMapSDKFeatureLayerType.entries) {
            val extra = if (type == TWCMapSDKFeatureLayerType.TropicalTracks) listOf(cone) else emptyList()
            // Each type serves a point feature named after the type under its productKey, at steps
            // -1 and 0.
            server.data.features(type.productKey, 5.minutes, -1..0, listOf(StubFeature(type.name, listOf(-71.2 to 42.5))) + extra)
        }
        cache()
        val view = startReady()
        // The lightning layer needs a location before it is added; this point is some 36 miles
        // from the served point at (-71.2, 42.5).
        Lightning.geoPoint = GeoPoint(-71.0, 42.0)
        TWCMapSDKFeatureLayerType.entries.zip(images) { type, image ->
            assertTrue(view.addLayer(TWCMapSDKFeatureLayer(type)))
            // Feature layer ids follow feature_<productKey>_<type name>.
            val layer = features(view, "feature_${type.productKey}_${type.name}")
            // Every feature layer is placed above the basemap label layers.
            assertTrue(view.mapboxViewport.layers.indexOf(layer.id) > view.mapboxViewport.layers.indexOf("Basemap Labels Layers"))
            val point = layer.features.first { it.id == type.name }
            // The point's style names the expected image, and the viewport has that image
            // registered.
            assertEquals(image, (layer.styles[point] as ImageStyle).options.source)
            assertTrue(view.mapboxViewport.images[image] != null)
        }
        val tracks = features(view, "feature_tropical-tracks_TropicalTracks")
        val area = tracks.styles[tracks.features.first { it.id == "cone" }] as ShapeStyle
        // The cone gets a shape style: fill Color.BLUE at opacity 0.3, outlined in Color.BLUE.
        assertEquals(listOf(Color.BLUE, 0.3, Color.BLUE), listOf(area.fill.options.color, area.fill.options.opacity, area.stroke.options.color))
    }

    @Test
    fun lightningNeedsALocationAndKeepsTheStrikesWithin100MilesOfIt() {
        // 1 degree of latitude is 69.1 miles: 90 and 110 miles south of the map centre.
        server.data.features("lightning", 5.minutes, 0..0, listOf(StubFeature("90mi", listOf(-71.2 to 41.2)), StubFeature("110mi", listOf(-71.2 to 40.9))))
        cache()
        val view = startReady()
        view.setZoomLevel(5.0, false)
        // A NaN location counts as none: addLayer returns false.
        Lightning.geoPoint = GeoPoint(Double.NaN, Double.NaN)
        assertFalse(view.addLayer(TWCMapSDKFeatureLayer(Lightning)))
        // From latitude 42.5 the strikes lie 1.3° south (1.3 × 69.1 ≈ 90 mi) and 1.6° south (1.6 ×
        // 69.1 ≈ 111 mi), so only 90mi is within 100 miles.
        Lightning.geoPoint = GeoPoint(-71.2, 42.5)
        val lightning = TWCMapSDKFeatureLayer(Lightning)
        assertTrue(view.addLayer(lightning))
        val layer = features(view, "feature_lightning_Lightning")
        assertEquals(listOf("90mi"), layer.features.map { it.id })
        // Latitude comes first; from 39.5 the strikes lie 1.7° and 1.4° north, so the kept strike
        // flips, and the assertion reads the features at once, without waiting.
        lightning.resetLightningLocation(39.5, -71.2) // 117 and 97 miles from them
        assertEquals(listOf("110mi"), layer.features.map { it.id })
    }

    @Test
    fun alertLayerDrawsAlertsInTheStyleTablesLookOrTheDefault() {
        // A closed triangle 0.3° wide at latitude 42, carrying the phenomena and significance
        // properties.
        fun area(id: String, lon: Double, phenomena: String, significance: String) = StubFeature(
            id, listOf(lon to 42.0, lon + 0.3 to 42.0, lon + 0.3 to 42.3, lon to 42.0), mapOf("phenomena" to phenomena, "significance" to significance),
        )
        // Three alerts side by side, 0.5° apart in longitude, each with a different phenomena and
        // significance pair.
        server.data.features("alerts", 5.minutes, 0..0, listOf(area("hurricane", -72.0, "HU", "W"), area("watch", -71.5, "TR", "A"), area("flood", -71.0, "FL", "Y")))
        cache()
        val view = startReady()
        assertTrue(view.addLayer(TWCMapSDKAlertLayer(activity, "alerts")))
        // The alert layer's id is alerts_<name>_Alerts Layer, with the name "alerts" passed to the
        // constructor.
        val layer = features(view, "alerts_alerts_Alerts Layer")
        // The alert layer sits directly below the road layer.
        assertEquals(view.mapboxViewport.layers.indexOf("Basemap Road Layers") - 1, view.mapboxViewport.layers.indexOf(layer.id))
        val looks = layer.features.associate { feature ->
            val style = layer.styles[feature] as ShapeStyle
            feature.id to listOf(style.fill.options.color, style.fill.options.opacity, style.stroke.options.color, style.stroke.options.width)
        }
        // Builds the expected fill colour, fill opacity, stroke colour and stroke width, colours
        // parsed from hex strings.
        fun look(fill: String, opacity: Double, stroke: String, width: Double) = listOf(Color.parseColor(fill), opacity, Color.parseColor(stroke), width)
        // Each pair gets its own look; the watch is outline only, with fill opacity 0.
        assertEquals(
            mapOf(
                "hurricane" to look("#DC143C", 0.7, "#8B0000", 1.0),
                "watch" to look("#F08080", 0.0, "#F08080", 2.0),
                "flood" to look("#FF00FF", 0.7, "#808080", 0.8),
            ),
            looks,
        )
    }

    @Test
    fun tapHandsTheListenerTheAlertsAndFeaturesUnderIt() {
        cache()
        val view = startReady()
        // The geographic point under screen pixel (100, 100), so the features served below lie
        // where the taps go.
        val (lon, lat) = view.mapboxViewport.screenToGeo(Point(100.0, 100.0)).let { it.longitude to it.latitude }
        server.data.features("earthquakes", 5.minutes, 0..0, listOf(StubFeature("quake", listOf(lon to lat), mapOf("mag" to 5.5))))
        // A closed triangle reaching 0.1° to each side of that point, so the tap at (100, 100)
        // falls inside the alert as well as on the quake.
        val alert = listOf(lon - 0.1 to lat - 0.1, lon + 0.1 to lat - 0.1, lon to lat + 0.1, lon - 0.1 to lat - 0.1)
        server.data.features("alerts", 5.minutes, 0..0, listOf(StubFeature("alert", alert, mapOf("phenomena" to "HU", "countryCode" to "GB"))))
        assertTrue(view.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes)))
        assertTrue(view.addLayer(TWCMapSDKAlertLayer(activity, "alerts")))
        features(view, "feature_earthquakes_Earthquakes")
        features(view, "alerts_alerts_Alerts Layer")
        var touched: Pair<List<TWCMapSDKFeature>, Boolean>? = null
        // Records the features under the tap and the inside flag.
        view.setTouchListener { _, features, inside -> touched = features to inside }
        // Sends a down and, 50 ms later, an up at the same pixel, then waits for the listener to
        // fire.
        fun tap(x: Float, y: Float): Pair<List<TWCMapSDKFeature>, Boolean> {
            touched = null
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
            assertTrue(waitFor { touched != null })
            return touched!!
        }

        val (features, inside) = tap(100f, 100f)
        assertTrue(inside)
        // The alert comes first, as a TWCMapSDKAlertFeature, then the quake as a plain
        // TWCMapSDKFeature.
        assertEquals(listOf(TWCMapSDKAlertFeature::class, TWCMapSDKFeature::class), features.map { it::class })
        // The alert served with countryCode GB reaches the listener as EU; the quake keeps its
        // magnitude 5.5.
        assertEquals(listOf("EU", 5.5), listOf(features[0].properties["countryCode"], features[1].properties["mag"]))
        // 14 pixels lower the quake point is missed but the alert area still covers the tap.
        assertEquals(listOf(TWCMapSDKAlertFeature::class) to true, tap(100f, 114f).let { (f, i) -> f.map { it::class } to i })
        // Away from both, the listener still fires, with no features and inside false.
        assertEquals(emptyList<TWCMapSDKFeature>() to false, tap(10f, 10f))
    }
}
