/*
 * Checks the local radar layer end to end through TWCMapView, against the test server and on a
 * Robolectric main looper. Before each test, serveSites registers three radar sites and their
 * frame series. open() then starts a ready map with a local radar key, and add() builds a
 * TWCMapSDKLocalRadarLayer whose callbacks write into the shared fields added and data. Tests must
 * call open() before add(), because add() uses the view that open() sets. Results arrive
 * asynchronously, so tests poll the shared fields with waitFor instead of reading them at once.
 * Time-driven effects such as the sweep arm's rotation advance only when idle runs the looper's
 * clock.
 */
package com.weather.mapsdk

import android.os.Looper
import android.view.MotionEvent
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.WLatLng
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.geography.EARTH_RADIUS_METERS
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.time.currentTime
import com.weather.stubs.RadarStatusHandler.Site
import java.time.Duration
import kotlin.math.cos
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The local radar layer, added through TWCMapView as a caller adds it, on a map opened with a local radar key. */
@RunWith(RobolectricTestRunner::class)
class TWCMapViewLocalRadarTest : MapTestSupport() {
    /**
     * Set only by open(), so reading it earlier throws.
     */
    private lateinit var view: TWCMapView
    /**
     * Holds site ids in the order the site-added listener reports them. It is never cleared within
     * a test, so a re-added site counts again and the wait in add compares against the running
     * total.
     */
    private val added = mutableListOf<String>()
    /**
     * Holds the most recent AnimatorData from the layer callback. It stays null until some
     * animation is set up, which lets a test assert that none was reported.
     */
    private var data: AnimatorData? = null

    /** Boston and Albany online, New York offline; each with local frames, and national radar, on the library's clock. */
    @Before
    fun serveSites() {
        // Ties the server's idea of now to the library's currentTime, so frame timestamps line up
        // with the times the SDK computes.
        server.data.clock = { currentTime.toEpochMilliseconds() }
        // New York is marked offline so that tests can cover the offline icon and the centre-only
        // focus.
        server.radarStatus.sites += listOf(Site("KBOX", "Boston", 41.96, -71.14), Site("KOKX", "New York", 40.87, -72.86, online = false), Site("KENX", "Albany", 42.59, -74.06))
        // Each range counts 5-minute steps back from now. Boston and New York get 12 frames
        // (-11..0) and Albany gets 6 (-5..0), the counts that the later waits on
        // observedTimes.size look for.
        for ((site, frames) in listOf("KBOX" to -11..0, "KOKX" to -11..0, "KENX" to -5..0)) server.data.raster("priradSiteRadarRefl", site, 5.minutes, frames)
        // National radar gets 25 observed frames (-24..0) and 12 forecast frames (1..12), which
        // the smart radar test checks as 25 to 12.
        server.data.raster("set", "radar", 5.minutes, -24..0)
        server.data.raster("set", "radarFcst", 5.minutes, 1..12)
    }

    private fun open() {
        // Caches a granted provisioning response so that the start can succeed from it.
        cache()
        // The local radar key is what makes the SDK load radar status. Info level makes sure the
        // messages the tests look for in logs() get written.
        view = startReady(MapSdkOptions("key", localRadarKey = "map1", logLevel = TWCLogLevel.Info))
        view.setCenter(40.0, -100.0, false) // away from every site
    }

    /** Adds a local radar layer of [sites] and waits until its [known] sites are on the map. */
    private fun add(sites: List<String>, isSmart: Boolean, known: Int = sites.size) = TWCMapSDKLocalRadarLayer(activity, sites, isSmart).apply {
        setLocalRadarSiteAddedListener(object : OnLocalRadarSiteAddedListener {
            override fun localRadarSiteAdded(siteId: String) { added += siteId }
        })
        setAnimatorDataCallback(object : TWCMapSDKRasterLayer.AnimatorDataCallback {
            override fun onAnimatorDataCallback(animatorData: AnimatorData) { data = animatorData }
        })
        view.addLayer(this)
        // The known parameter lets a caller pass ids that the server does not list and wait only
        // for the sites that can be added. apply returns the layer itself.
        assertTrue(waitFor { added.size == known })
    }

    /** Runs the main looper for [millis] of its clock (the sweep arms loop on it). */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun addLayerPutsEachKnownSiteOnTheMapWithItsIconArmAndSource() {
        open()
        // XXXX is absent from the radar status, so only two sites are reported and one failure is
        // logged.
        val layer = add(listOf("KBOX", "KOKX", "XXXX"), false, known = 2)
        assertEquals(setOf("KBOX", "KOKX"), added.toSet())
        assertTrue("TWCMapSDKLocalRadarLayer: Failed to add local radar site, Invalid site: XXXX" in logs())
        val viewport = view.mapboxViewport
        for ((site, state) in listOf("KBOX" to "online", "KOKX" to "offline")) {
            // For each site, the first Pangea layer is a raster layer bound to a source keyed by
            // the site id. The other two are overlay layers with one marker each: the sweep arm
            // first, then the icon.
            val layers = layer.localRadarLayers[site]!!.getPangeaLayers()
            assertTrue(layers.all { viewport.layers[it.id] === it })
            assertSame(viewport.sources[site], (layers[0] as RasterLayer).source)
            val (arm, icon) = layers.drop(1).map { (it as OverlayLayer).markers.single() }
            assertEquals(listOf("SweepingArmImage$site", site), listOf(arm, icon).map { it.style!!.options.source })
            assertTrue(viewport.images["SweepingArmImage$site"] != null)
            // The icon is the stand-in's PNG for the site's online or offline icon URL.
            assertEquals("/icons/$site/$state.png".hashCode() or 0xFF000000.toInt(), viewport.images[site]!!.bitmap.getPixel(0, 0))
            // GeoPoint takes longitude first, so the site's latitude and longitude are swapped
            // here.
            assertEquals(server.radarStatus.sites.first { it.siteId == site }.run { GeoPoint(longitude, latitude) }, icon.geoPoint)
        }
    }

    @Test
    fun sitesNeedAuthenticationAndTheLayerNeedsSites() {
        // Adding sites before any map has authenticated throws.
        assertThrows(TWCMapException::class.java) { TWCMapSDKLocalRadarLayer(activity, listOf("KBOX"), false).addLocalRadarSites(listOf("KBOX")) }
        open()
        // A layer with no sites is refused by addLayer, which returns false and logs the reason.
        assertFalse(view.addLayer(TWCMapSDKLocalRadarLayer(activity, emptyList(), false)))
        assertTrue(logs().last().endsWith("No valid local radar sites found"))
    }

    @Test
    fun focusLocalRadarFitsTheCameraAndActivatesTheSiteOnMoveEnd() {
        open()
        val layer = add(listOf("KBOX", "KOKX", "KENX"), false)
        val viewport = view.mapboxViewport
        val (kbox, kenx) = listOf("KBOX", "KENX").map { layer.localRadarLayers[it]!! }
        layer.focusLocalRadar("KOKX", false) // offline: only centred on
        // An offline site only moves the centre to its coordinates, at zoom 7.
        assertEquals(WLatLng(40.87, -72.86) to 7.0, view.mapCenter to view.getZoomLevel())
        layer.focusLocalRadar("KBOX", false)
        // The range less 13 km, as a box of the view's aspect ratio, fills the view's width.
        val halfWidth = Math.toDegrees(137_000 / EARTH_RADIUS_METERS) / cos(Math.toRadians(41.96)) * view.width / view.height
        assertEquals(2 * halfWidth, viewport.bounds.east - viewport.bounds.west, 1e-9)
        assertEquals(-71.14, view.mapCenter.longitude, 1e-9)
        assertTrue(waitFor { data != null })
        assertTrue(kbox.isActive)
        assertEquals("KBOX", layer.activeRadarSiteId)
        val times = data!!.observedTimes
        // The observed times are 12 stamps 300,000 ms (5 minutes) apart, ending at the newest
        // frame.
        assertEquals((-11..0).map { times.last() + it * 300_000L }, times)
        // The animator starts on the newest frame, reported as frame 12 of 12 with that frame's
        // time.
        assertEquals(Triple(12, 12, times.last()), layer.animatorInfoState.value!!.run { Triple(frameNumber, frameCount, time) })
        val arm = (kbox.getPangeaLayers()[1] as OverlayLayer).markers.single()
        val rotation = arm.style!!.rotation!!
        idle(1000)
        // One second of looper time turns the arm by about 36 degrees, with a tolerance of 1
        // degree.
        assertEquals(rotation + 36, arm.style!!.rotation!!, 1.0)
        view.setAnimationProgress(0f)
        // Progress 0 seeks to the first frame. The wait holds until the site's tiles exist and all
        // of them carry that frame's time.
        assertTrue(waitFor { kbox.layer.tiles.isNotEmpty() && kbox.layer.tiles.all { (it.time as DataTimeInstant).instant.toEpochMilliseconds() == times[0] } })
        assertEquals(times[0], layer.animatorInfoState.value!!.time)
        // Playback is started so the next check can show that switching sites stops it.
        view.play()
        layer.focusLocalRadar("KENX", false)
        // Albany has 6 frames, so 6 observed times mark its animation as set up.
        assertTrue(waitFor { data!!.observedTimes.size == 6 })
        assertEquals("KENX", layer.activeRadarSiteId)
        assertTrue(kenx.isActive && !kbox.isActive && !view.isPlaying())
        // The inactive site's sweep arm is hidden with opacity 0.
        assertEquals(0.0, arm.style!!.options.opacity!!, 0.0)
        // Boston, set up once more, and Albany, removed, report each state change once: from Boston.
        layer.focusLocalRadar("KBOX", false)
        assertTrue(waitFor { data!!.observedTimes.size == 12 })
        layer.removeLocalRadarSites(listOf("KENX"))
        // Takes a snapshot of the log size so that only lines written after the progress change
        // are counted.
        val before = logs().size
        view.setAnimationProgress(0.5f)
        assertEquals(2, logs().drop(before).count { it.startsWith("LocalRadarLayer: MapAnimation") })
    }

    @Test
    fun tapOnASiteIconAloneFocusesThatSite() {
        // These sites are added to the radar status before the map opens, so the map loads them
        // with the rest.
        server.radarStatus.sites += listOf(Site("KDIX", "Philadelphia", 39.95, -74.41), Site("KLWX", "Sterling", 38.98, -77.49))
        open()
        add(listOf("KDIX", "KLWX"), false)
        // Centring on Philadelphia at zoom 4 puts its icon under the view's centre, where the tap
        // lands.
        view.setCenter(39.95, -74.41, 4.0, false)
        var touched: Pair<List<Map<String, Any?>>, Boolean>? = null
        view.setTouchListener { _, features, inside -> touched = features.map { it.properties } to inside }
        val (x, y) = view.width / 2f to view.height / 2f
        // A down and an up at the same point 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        assertTrue(waitFor { touched != null })
        // The tapped feature reports its type and site id, and the boolean is true because the tap
        // hit a feature.
        assertEquals(listOf(mapOf("feature_type" to "LocalRadarLayer", "site_id" to "KDIX")) to true, touched)
        // Online: the camera fits the site's range less 13 km.
        val halfWidth = Math.toDegrees(137_000 / EARTH_RADIUS_METERS) / cos(Math.toRadians(39.95)) * view.width / view.height
        assertEquals(2 * halfWidth, view.mapboxViewport.bounds.run { east - west }, 1e-9)
        assertEquals(-74.41, view.mapCenter.longitude, 1e-9)
    }

    @Test
    fun smartRadarActivatesTheClosestOnlineSiteInViewOrAnimatesNationalRadar() {
        open()
        val layer = add(listOf("KBOX", "KOKX", "KENX"), true)
        val viewport = view.mapboxViewport
        // Smart mode adds the national observed and forecast raster layers, in this order,
        // alongside the site layers.
        assertEquals(listOf("obs_radar_Radar", "fut_radarFcst_Radar"), viewport.layers.map { it.id }.filter { "Radar" in it })
        // No site covers the view: national radar animates, observed and forecast.
        assertTrue(waitFor { layer.activeRadarSiteId == "radar" && data != null })
        // The national series has 25 observed frames and 12 forecast frames.
        assertEquals(25 to 12, data!!.observedTimes.size to data!!.predictedTimes.size)
        assertEquals(0.5f, layer.animatorProgressState.value) // at the last observed frame
        view.setAnimationProgress(1f)
        assertEquals(1f, layer.animatorProgressState.value) // at the last forecast frame
        // Offline New York is closest; Boston is the closest online site.
        view.setCenter(41.5, -72.4, 10.0, false)
        // Boston's 12 frames show that its animation is set up.
        assertTrue(waitFor { layer.activeRadarSiteId == "KBOX" && data!!.observedTimes.size == 12 })
        // Stopped before the move's own search runs: Albany takes over from Boston.
        view.play()
        view.setCenter(42.3, -72.8, 10.0, false)
        view.stop()
        assertTrue(waitFor { layer.activeRadarSiteId == "KENX" })
        assertEquals(mapOf("KBOX" to false, "KOKX" to false, "KENX" to true), layer.localRadarLayers.mapValues { it.value.isActive })
        // Back away from every site, the layer falls back to national radar and its 25 observed
        // frames.
        view.setCenter(40.0, -100.0, 10.0, false)
        assertTrue(waitFor { layer.activeRadarSiteId == "radar" && data!!.observedTimes.size == 25 })
        assertFalse(layer.localRadarLayers.getValue("KENX").isActive)
    }

    @Test
    fun futureModeWithoutForecastWithinTheHourLeavesTheLocalAnimationUnset() {
        // These forecast frames sit 13 to 24 five-minute steps ahead, 65 to 120 minutes from now.
        server.data.raster("set", "radarFcst", 5.minutes, 13..24)
        open()
        view.animationMode = TWCMapSDKAnimationMode.FUTURE
        val layer = add(listOf("KBOX"), true)
        // An uncaught exception on the main thread would end the app.
        val crashes = mutableListOf<Throwable>()
        // Collects any exception thrown on this thread instead of letting it end the run. The
        // finally block restores the default handler.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            view.setCenter(41.96, -71.14, 9.0, false)
            // Waits until Boston is active and all its sources are ready, then runs a second of
            // looper time so pending main-thread work executes.
            assertTrue(waitFor { layer.activeRadarSiteId == "KBOX" && layer.localRadarLayers.getValue("KBOX").getPangeaSources().all { it.isReady } })
            idle(1000)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // No animator data is reported, so the local animation stays unset.
        assertNull(data)
    }

    @Test
    fun animationModeReachesARadarLayerAfterTheSmartRadarsNationalLayer() {
        open()
        var radarData: AnimatorData? = null
        // Builds a plain radar layer whose animator data goes to radarData.
        fun radar() = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar).apply {
            setAnimatorDataCallback(object : TWCMapSDKRasterLayer.AnimatorDataCallback {
                override fun onAnimatorDataCallback(animatorData: AnimatorData) { radarData = animatorData }
            })
        }
        // The radar layer is shown again after the smart radar was added, so it comes after national radar.
        val first = radar().also { assertTrue(view.addLayer(it)) }
        add(listOf("KBOX"), true)
        view.removeLayer(first)
        // Cleared so that the following wait sees data from the re-added layer only.
        radarData = null
        assertTrue(view.addLayer(radar()))
        assertTrue(waitFor { radarData != null })
        view.animationMode = TWCMapSDKAnimationMode.PAST
        // In PAST mode the re-added radar layer has no forecast times.
        assertEquals(emptyList<Long>(), radarData!!.predictedTimes)
    }

    @Test
    fun opacityAndSitesChangeOnTheMapAndRemoveLayerTakesAllOff() {
        open()
        val layer = add(listOf("KBOX", "KOKX"), true)
        val viewport = view.mapboxViewport
        val national = listOf("obs_radar_Radar", "fut_radarFcst_Radar").map { viewport.layers[it] as RasterLayer }
        assertTrue(waitFor { layer.activeRadarSiteId == "radar" })
        layer.setOpacity(0.5) // national radar is shown: it takes the opacity
        assertEquals(listOf(0.5, 0.5, 0.5), national.map { it.opacity } + layer.getOpacity())
        view.setCenter(41.96, -71.14, 9.0, false)
        assertTrue(waitFor { layer.activeRadarSiteId == "KBOX" })
        layer.setOpacity(0.3) // a site is active: every local layer takes it, national radar stays hidden
        // The two site layers take 0.3, while both national layers stay at 0.
        assertEquals(listOf(0.3, 0.3, 0.0, 0.0), layer.localRadarLayers.values.map { it.layer.opacity } + national.map { it.opacity })

        val kbox = layer.localRadarLayers.getValue("KBOX")
        // Copies the site's layers and sources before removal, so they can be checked for absence
        // afterwards.
        val (kboxLayers, kboxSources) = kbox.getPangeaLayers().toList() to kbox.getPangeaSources().toList()
        layer.removeLocalRadarSites(listOf("KBOX"))
        assertTrue(kboxLayers.all { viewport.layers[it.id] == null } && viewport.sources["KBOX"] == null)
        assertTrue(layer.getPangeaSources().none { it in kboxSources })
        // Removing the site a second time only logs a failure.
        layer.removeLocalRadarSites(listOf("KBOX"))
        assertTrue("TWCMapSDKLocalRadarLayer: Failed to remove local radar site: KBOX do not exist" in logs())
        view.setCenter(41.9, -71.1, 9.0, false) // the removed site is not picked again
        assertTrue(waitFor { layer.activeRadarSiteId == "radar" })

        layer.addLocalRadarSites(listOf("KBOX"))
        // The count reaches 3 because KBOX is reported again after KBOX and KOKX.
        assertTrue(waitFor { added.size == 3 && viewport.sources["KBOX"] != null })
        view.removeLayer(layer)
        // Removing the layer leaves only the basemap groups and the location layer, with no site
        // sources.
        assertEquals(listOf("Basemap Road Layers", "Basemap Labels Layers", "LocationLayer"), viewport.layers.map { it.id })
        assertNull(viewport.sources["KOKX"] ?: viewport.sources["KBOX"])
    }
}
