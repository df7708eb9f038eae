/*
 * Checks the public TWCMapView and TWCMapSDK calls as a caller makes them, using helpers inherited
 * from MapTestSupport: cache, start, startReady, waitFor and logs. Each test first sets up a
 * provisioning response (cached, served or refused), because whether a map starts depends on it.
 * The test then reads the resulting map state through mapboxViewport: basemap, camera, attribution
 * and logo, layers, images and animator. The failure paths covered are a missing key, a refused
 * licence with nothing cached, an expired cache, a response without a map key, and no weather data
 * access. Some settings are also checked on views that were never initialised or registered.
 */
package com.weather.mapsdk

import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import com.weather.mapsdk.enums.CustomAttributionAnchor
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapMoveEndListener
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.interfaces.OnTWCMapStyleResolveCallback
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.models.Offset
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.WLatLng
import com.weather.pangea.core.Point
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.visual.Anchor
import com.weather.stubs.RadarStatusHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The SDK facade jobs, run as a caller runs them: behind the licence check, from the provisioning cache. */
@RunWith(RobolectricTestRunner::class)
class TWCMapViewTest : MapTestSupport() {
    @Test
    fun logsAtOrAboveTheRegisteredLevelOnlyAfterRegistering() {
        // This view never gets a map. The first attribution call comes before registration and
        // logs nothing. After registration at Error level, the animation mode change adds nothing,
        // and the second attribution call writes the only log line.
        val view = TWCMapView(activity, null)
        view.setAttributionLogoPosition(null, CustomAttributionAnchor.TOP_LEFT, Offset(0, 0), false)
        TWCMapSDKInitializer[activity].register(MapSdkOptions("key", logLevel = TWCLogLevel.Error))
        view.animationMode = TWCMapSDKAnimationMode.PAST
        view.setAttributionLogoPosition(null, CustomAttributionAnchor.TOP_LEFT, Offset(0, 0), false)
        assertEquals(listOf("TWCMapView: MapView not initialized"), logs())
    }

    @Test
    fun initMapStartsFromTheCachedProvisioningWhenRefused() {
        cache()
        // The server refuses the key, so the map starts from the cached provisioning with the Dark
        // style.
        val view = start(style = TWCMapSDKStyle.Dark)
        assertSame(view, ready)
        val viewport = view.mapboxViewport
        assertEquals(TWCMapSDKStyle.Dark.styleUri, viewport.basemap)
        // These are the zoom, centre and attribution placement the ready map starts with. Rotation
        // and tilt gestures are off.
        assertEquals(7.0, view.getZoomLevel(), 0.0)
        assertEquals(WLatLng(42.5, -71.2), view.mapCenter)
        assertEquals(Anchor.TOP_RIGHT, viewport.attribution.corner)
        assertEquals(Point(10.0, 10.0), viewport.attribution.offset)
        assertFalse(viewport.behaviors.isRotating || viewport.behaviors.isTilting)
        assertTrue(TWCMapSDK.isAuthenticated() && TWCMapSDK.isWeatherDataAllowed())
        // Without a local radar key no radar status is loaded.
        assertEquals(emptyList<Any>(), view.getLocalRadarSiteInfo())
    }

    @Test
    fun initMapGivesNoMapWithoutAKeyOrAUsableProvisioning() {
        // initMap on a view with no registered key throws instead of reporting a failure.
        assertThrows(TWCMapException::class.java) {
            TWCMapView(activity, null).initMap(TWCMapSDKStyle.Light, object : OnTWCMapReadyCallback {
                override fun onMapReady(mapView: TWCMapView) = Unit
            })
        }
        // Refused with nothing cached.
        assertFalse(start().isMapViewInitialized())
        assertTrue(logs().any { it.endsWith("API key key is not licensed for this service") })
        // A 400 never falls back to the cache.
        cache()
        // An empty key with Info logging yields the missing-key message and no map.
        assertFalse(start(MapSdkOptions("", logLevel = TWCLogLevel.Info)).isMapViewInitialized())
        assertTrue(logs().any { it.endsWith("Missing API key") })
        // A provisioning response without a map key fails.
        cache(mapOf("weatherData" to "true"))
        assertFalse(start().isMapViewInitialized())
        assertTrue(logs().any { it.endsWith("Mapbox API Key is missing") })
        // A cached response is used within its cacheAgeHours only (here 0 h, applied by the first start).
        cache(granted + ("cacheAgeHours" to "0"))
        startReady()
        // The first start applied the 0-hour age, so this second start finds the cache expired.
        assertFalse(start().isMapViewInitialized())
        // Refused, the cached response expired, or with no key: the failure is reported on the main thread.
        for (key in listOf("key", "")) {
            var failedOn: Thread? = null
            // The failure callback records the thread it ran on, which must be the main looper's
            // thread.
            TWCMapSDK.getInstance(activity).authenticateSDK(key, null, object : OnTWCMapSDKAuthCallback {
                override fun onAuthSuccess(mapOptions: MapOptions) = Unit
                override fun onAuthFailure(message: String) { failedOn = Thread.currentThread() }
            })
            assertTrue(waitFor { failedOn != null })
            assertSame(Looper.getMainLooper().thread, failedOn)
        }
    }

    @Test
    fun withoutWeatherDataTheMapStartsButRefusesLayers() {
        // A map key lets the map start, but with weatherData false the SDK is not authenticated
        // and shows the no-data toast.
        cache(mapOf("mapboxKey" to "mb", "weatherData" to "false"))
        val view = startReady()
        assertFalse(TWCMapSDK.isAuthenticated())
        assertEquals(activity.getString(R.string.no_data_access), ShadowToast.getTextOfLatestToast())
        // Weather layers such as earthquakes are refused without data access.
        assertFalse(view.addLayer(TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes)))
    }

    @Test
    fun localRadarKeyLoadsTheRadarStatus() {
        server.radarStatus.sites += RadarStatusHandler.Site("KBOX", "Boston", 41.96, -71.14)
        server.radarStatus.sites += RadarStatusHandler.Site("KOKX", "New York", 40.87, -72.86, online = false)
        cache()
        val sites = startReady(MapSdkOptions("key", localRadarKey = "map1")).getLocalRadarSiteInfo()
        assertEquals(listOf("KBOX" to "online", "KOKX" to "offline"), sites.map { it.siteId to it.status })
        assertEquals(listOf("Boston", "New York"), sites.map { it.marketName })
        assertEquals(41.96 to -71.14, sites[0].latitude to sites[0].longitude)
        // The offline icon URL points at the local test server.
        assertTrue(sites[1].offlineIcon!!.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun analyticsKeySendsOneMapLoadEventPerStartWithOneDeviceId() {
        // An ampKey in provisioning enables analytics, so each start posts one body.
        cache(granted + ("ampKey" to "amp"))
        startReady()
        assertTrue(waitFor { server.analytics.bodies.size == 1 })
        startReady()
        assertTrue(waitFor { server.analytics.bodies.size == 2 })
        val bodies = server.analytics.bodies.map { JSONObject(it) }
        assertEquals(listOf("amp", "amp"), bodies.map { it.getString("api_key") })
        val events = bodies.map { it.getJSONArray("events").also { e -> assertEquals(1, e.length()) }.getJSONObject(0) }
        assertEquals(listOf("map_load", "map_load"), events.map { it.getString("event_type") })
        // Both starts send the same device id.
        assertEquals(events[0].getString("device_id"), events[1].getString("device_id"))
    }

    @Test
    fun cameraMovesAndCallsTheMoveEndListener() {
        cache()
        val view = startReady()
        var moves = 0
        view.setMapMoveEndListener(object : OnTWCMapMoveEndListener {
            override fun onMapMoved() { moves++ }
        })
        // Each of the five camera calls below ends in exactly one move-end callback, animated or
        // not.
        view.setCenter(40.0, -100.0, false)
        assertEquals(WLatLng(40.0, -100.0), view.mapCenter)
        view.setCenter(30.0, -90.0, 5.0, true)
        assertEquals(WLatLng(30.0, -90.0), view.cameraPosition)
        assertEquals(5.0, view.getZoomLevel(), 0.0)
        view.setMapCenter(20.0, 10.0, true)
        view.setZoomLevel(9.0, true)
        view.setMapCenter(21.0, 11.0, 3.0, null)
        assertEquals(WLatLng(21.0, 11.0), view.mapCenter)
        assertEquals(3.0, view.getZoomLevel(), 0.0)
        assertEquals(5, moves)
    }

    @Test
    fun setStyleSwapsTheBasemapAndRefillsTheGroups() {
        TWCMapView(activity, null).setStyle(TWCMapSDKStyle.Custom1, null) // not ready: nothing happens
        cache()
        val view = startReady()
        val viewport = view.mapboxViewport
        view.setStyle(TWCMapSDKStyle.Dark, null)
        // Idling the looper lets the style change finish before the basemap and its groups are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TWCMapSDKStyle.Dark.styleUri, viewport.basemap)
        // Each group is refilled with one layer id derived from the new style path.
        assertEquals(listOf("road:styles/dark"), (viewport.layers["Basemap Road Layers"] as MapboxGeoLayer).layerIds)
        assertEquals(listOf("label:styles/dark"), (viewport.layers["Basemap Labels Layers"] as MapboxGeoLayer).layerIds)
        // A custom style takes its URI from the resolve callback.
        view.setStyle(TWCMapSDKStyle.Custom2, object : OnTWCMapStyleResolveCallback {
            override fun styleValue() = "styles/mine"
        })
        assertEquals("styles/mine", viewport.basemap)
        // A custom style with no callback throws.
        assertThrows(TWCMapException::class.java) { view.setStyle(TWCMapSDKStyle.Custom3, null) }
    }

    @Test
    fun unitsDefaultToImperialAndAreKept() {
        val view = TWCMapView(activity, null)
        assertEquals(TWCMapSDKUnits.Imperial, view.getUnits())
        view.setUnits(TWCMapSDKUnits.Metric)
        // The unit choice persists, so a fresh view reads Metric.
        assertEquals(TWCMapSDKUnits.Metric, TWCMapView(activity, null).getUnits())
    }

    @Test
    fun attributionAndLogoOffsetsAreHalvedBeyondTheWindow() {
        cache()
        val view = startReady()
        val viewport = view.mapboxViewport
        val density = activity.resources.displayMetrics.density
        // With the last flag true, the x offset of 5000 is kept: the logo takes the offset as is,
        // and the attribution sits 88 dp further right.
        view.setAttributionLogoPosition(null, CustomAttributionAnchor.BOTTOM_LEFT, Offset(5000, 20), true)
        assertEquals(Anchor.BOTTOM_LEFT, viewport.logo.corner)
        assertEquals(Point(88.0 * density + 5000, 20.0), viewport.attribution.offset)
        assertEquals(Point(5000.0, 20.0), viewport.logo.offset)
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        // With the flag false, an offset beyond the window is clamped to half the window's bounds,
        // and the logo sits 26 dp right of that.
        view.setAttributionLogoPosition(activity, CustomAttributionAnchor.BOTTOM_LEFT, Offset(5000, 9000), false)
        assertEquals(Point(bounds.width() / 2.0, bounds.height() / 2.0), viewport.attribution.offset)
        assertEquals(Point(26.0 * density + bounds.width() / 2, bounds.height() / 2.0), viewport.logo.offset)
    }

    @Test
    fun gpsPuckAndUserLocationMarker() {
        cache()
        val view = startReady()
        val viewport = view.mapboxViewport
        val puck = viewport.layers["LocationLayer"] as LocationLayer
        assertTrue(puck.puckEnabled)
        val bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)
        // Setting a GPS image replaces the location layer and stores the bitmap under
        // puckImageName.
        view.setGPSLocationImage(bitmap)
        assertNotSame(puck, viewport.layers["LocationLayer"])
        assertSame(bitmap, viewport.images["puckImageName"]!!.bitmap)
        // Assigning a drawable resource also replaces the puck bitmap.
        view.puckLocationImage = R.drawable.local_radar_sweep_arm_white
        assertNotSame(bitmap, viewport.images["puckImageName"]!!.bitmap)

        view.setUserLocation(42.0, -71.0, true)
        val marker = viewport.layers["CustomLocationLayer"] as OverlayLayer
        // The marker's GeoPoint holds longitude first.
        assertEquals(listOf(GeoPoint(-71.0, 42.0)), marker.markers.map { it.geoPoint })
        view.setUserLocation(95.0, 0.0, true) // invalid: the old marker stays
        assertSame(marker, viewport.layers["CustomLocationLayer"])
        val image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        view.setUserLocationImage(image)
        assertSame(image, viewport.images["puckUserLocationImage"]!!.bitmap)
        // Passing false removes the custom location layer.
        view.setUserLocation(0.0, 0.0, false)
        assertNull(viewport.layers["CustomLocationLayer"])
    }

    @Test
    fun animationControlsDriveTheMapAnimator() {
        cache()
        val view = startReady()
        val animator = view.mapboxViewport.animator
        // The storyboard has 5 frames, one hour apart across 4 hours.
        animator.storyBoard = listOf(FrameSpan(5, TimeSpan(hours = 4)))
        view.play()
        assertTrue(view.isPlaying())
        view.stop()
        assertFalse(view.isPlaying())
        view.setAnimationProgress(0.7f) // 2.8 frames past the first: nearest is frame 4
        assertEquals(4, animator.playhead.frame)
        view.setDwellRate(300)
        assertEquals(TimeSpan(milliseconds = 300), animator.dwellRate)
        // A time one minute past frame 2's time seeks the playhead to frame 2.
        view.setAnimatorPlayHead(animator.findTime(2).toEpochMilliseconds() + 60_000)
        assertEquals(2, animator.playhead.frame)
    }

    @Test
    fun tapCallsTheTouchListenerWithItsPoint() {
        cache()
        val view = startReady()
        var touched: Triple<Point, List<TWCMapSDKFeature>, Boolean>? = null
        view.setTouchListener { point, features, inside -> touched = Triple(point, features, inside) }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 30f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 40f, 30f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // A tap at (40, 30) that hits no feature reports its point, an empty feature list and
        // false.
        assertEquals(Triple(Point(40.0, 30.0), emptyList<TWCMapSDKFeature>(), false), touched)
    }
}
