/*
 * Runs sources and layers end to end against a local StubServer under Robolectric. setUp gives the
 * viewport an animator of four frames over 30 minutes, waits for the asynchronous create callback,
 * then centres the camera at zoom 3. Each test registers a source and layer with add, then polls
 * with waitFor until the expected state appears. JUnit builds a new instance per test, so each
 * test gets its own server and client, and tearDown releases them.
 */
package com.weather.pangea.layer

import android.os.Looper
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.TileState
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.ViewOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.network.HttpClientOptions
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.source.Source
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.stubs.DataHandler.StubFeature
import com.weather.stubs.StubServer
import kotlin.time.Duration.Companion.minutes
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushLayerTest {
    private val server = StubServer().start()
    private val client = createHttpClient(OkHttpClient(), HttpClientOptions())
    private lateinit var viewport: MapboxViewport

    @Before
    fun setUp() {
        val options = MapViewportOptions().apply {
            // Sliding is off so a start time set by a test stays fixed while the looper idles.
            // Four frames over 30 minutes are 10 minutes apart.
            animator = Animator(slidingEnabled = false, storyBoard = listOf(FrameSpan(4, TimeSpan(30.minutes))))
        }
        // create hands the viewport to its callback, so the next line polls until the lateinit
        // field is set.
        MapboxViewport.create(MapView(RuntimeEnvironment.getApplication(), options), "key") { viewport = it }
        waitFor { ::viewport.isInitialized }
        viewport.move(ViewOptions().withGeoCenter(GeoPoint(-84.0, 34.0)).withZoomLevel(3.0))
    }

    @After
    fun tearDown() {
        client.dispose()
        server.close()
    }

    /**
     * The condition is checked first, so one already true returns at once. Otherwise it runs due
     * main-looper work and sleeps 5 ms so network threads can progress, and it throws
     * IllegalStateException after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun add(source: Source, layer: Layer) {
        viewport.layers.add(layer.id, layer)
        source.activate()
        layer.activate()
    }

    @Test
    fun rasterLayerKeepsTheVisibleTilesAtTheAnimatorFrame() {
        server.data.raster("set", "radar", 10.minutes, -3..0)
        val source = SunRasterSource("radar", "set", "key", client)
        val layer = RasterLayer(source, true, "radar", 0.9)
        add(source, layer)
        waitFor { source.isReady }
        // Frame n is expected to show times[n - 1]. That needs the data times 10 minutes apart
        // like the frames, and the next line checks their three gaps.
        val times = source.currentSequence!!.times.map { (it as DataTimeInstant).instant }
        assertEquals(List(3) { 10.minutes }, times.zipWithNext { a, b -> b - a })
        // shows(frame) needs the layer's tiles to equal the zoom-3, 512-pixel tiles covering the
        // viewport. Each of them must be loaded, hold a buffer and carry that frame's data time.
        val visible = MercatorProjection.calculateTiles(viewport.bounds, 3, 512).map { it.x to it.y }.toSet()
        fun shows(frame: Int) = layer.tiles.map { it.x to it.y }.toSet() == visible && layer.tiles.all {
            it.state == TileState.LOADED && it.buffer != null && (it.time as DataTimeInstant).instant == times[frame - 1]
        }

        // With frame 1 at the first data time, frame 3 falls at +20 minutes, which is times[2].
        viewport.animator.startTime = times[0]
        waitFor { shows(1) }
        viewport.animator.playhead.move(3)
        waitFor { shows(3) }
    }

    @Test
    fun featureLayerKeepsTheFeaturesOfItsTilesThatItsFiltererLetsThrough() {
        val alert = StubFeature("alert", listOf(-85.0 to 33.0, -83.0 to 33.0, -83.0 to 35.0, -85.0 to 33.0), mapOf("kind" to "alert"))
        val far = StubFeature("far", listOf(100.0 to 30.0))
        server.data.features("lightning", 5.minutes, -2..0, listOf(StubFeature("a", listOf(-84.0 to 34.0)), StubFeature("b", listOf(-80.0 to 30.0)), alert, far))
        val source = SunFeatureSource("lightning", "key", client, SunFeatureSourceOptions().withFilter { it.take(1) }.withValidity(Validity.INFINITE))
        val options = FeatureLayerOptions().withIsAnimate(false).withFeatureFilterer { features -> features.filter { it.id != "b" } }
        val layer = FeatureLayer(source, options)
        add(source, layer)
        waitFor { layer.features.isNotEmpty() && !layer.isLoading }

        // The filterer drops "b", and "far" is not expected among the tiles' features, so only "a"
        // and the closed-ring "alert" polygon should remain.
        assertEquals(setOf("a", "alert"), layer.features.map { it.id }.toSet())
        assertEquals("Polygon", layer.features.single { it.id == "alert" }.geometryType)
    }

    @Test
    fun dataServerErrorLeavesTheSourceNotReadyAndTheLayerEmpty() {
        val source = SunRasterSource("radar", "unknownSet", "key", client)
        val layer = RasterLayer(source = source)
        add(source, layer)
        // No data is registered for "unknownSet", so the series request fails. The test waits for
        // a log under the SeriesSource tag before checking.
        waitFor { ShadowLog.getLogsForTag("SeriesSource").isNotEmpty() }

        assertFalse(source.isReady)
        assertTrue(layer.tiles.isEmpty())
    }
}
