/*
 * Gives each map test a fresh SDK and a running stub server, then opens a map view as a caller
 * would. setUp clears the SDK's options and singleton, installs a fake key store and resets the
 * provisioning cache before building an activity. A test then calls cache to store the
 * provisioning settings it wants, and start or startReady to register options, show a view and
 * wait on the main looper. The map-ready callback hands the view back through ready, and logs lets
 * start end early when a new authentication failure is logged.
 */
package com.weather.mapsdk

import android.app.Activity
import android.os.Looper
import com.google.gson.Gson
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.pref.ProvisioningSecureSharedPrefs
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.SingletonHolder
import com.weather.stubs.FakeAndroidKeyStore
import com.weather.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Opens maps as a caller does, behind the licence check: from a fresh provisioning response in the SDK's cache. */
abstract class MapTestSupport {
    /**
     * Started in setUp and closed in tearDown; tests feed it products through its data property.
     */
    protected val server = StubServer()
    protected lateinit var activity: Activity
    /**
     * Set by the map-ready callback; start resets it to null so a view from an earlier start
     * cannot satisfy the wait.
     */
    protected var ready: TWCMapView? = null
    /**
     * Provisioning settings that grant full access; tests remove one key, as in `granted - key`,
     * to see what fails without it.
     */
    protected val granted = mapOf("mapboxKey" to "mb", "weatherData" to "true", "sunAPIKey" to "sun", "productSet" to "set")

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        server.start()
        // Clears what a previous test left: the registered options and, by reflection, the private
        // `instance` field that SingletonHolder keeps for TWCMapSDK, so the next start builds the
        // SDK anew.
        TWCMapSDK.optionsHolder.clear()
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(TWCMapSDK, null)
        // 86,400,000 ms is 24 hours, so a response stored by cache still counts as fresh when the
        // map starts.
        ProvisioningSecureSharedPrefs.setCacheExpiryTime(86_400_000)
        ProvisioningSecureSharedPrefs.init(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** Stores a fresh provisioning response with these settings in the SDK's cache. */
    protected fun cache(settings: Map<String, String> = granted) = ProvisioningSecureSharedPrefs.saveProvisioningResponse(
        Gson().toJson(mapOf("features" to listOf(mapOf("settings" to listOf(mapOf("gen2Settings" to settings))))))
    )

    /**
     * Messages logged under the SDK's tag, read through Robolectric's ShadowLog.
     */
    protected fun logs() = ShadowLog.getLogsForTag("MapSDKv2").map { it.msg }

    /**
     * Polls up to 250 times, running pending main-looper tasks before each check and sleeping 20
     * ms after each miss, so it gives up after about 5 seconds of sleep; returns whether the
     * condition held.
     */
    protected fun waitFor(condition: () -> Boolean): Boolean {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Registers [options], shows a map view and starts it; waits until it is ready or authentication failed. */
    protected fun start(options: MapSdkOptions = MapSdkOptions("key", logLevel = TWCLogLevel.Info), style: TWCMapSDKStyle = TWCMapSDKStyle.Light): TWCMapView {
        ready = null
        TWCMapSDKInitializer[activity].register(options)
        // Counts the failures already logged, so only a failure from this start ends the wait
        // below.
        val failures = logs().count { "Authentication Failed" in it }
        val view = TWCMapView(activity, null)
        activity.setContentView(view)
        view.initMap(style, object : OnTWCMapReadyCallback {
            override fun onMapReady(mapView: TWCMapView) { ready = mapView }
        })
        // Passes on a ready map or on a new authentication failure; tests that expect a working
        // map use startReady.
        assertTrue(waitFor { ready != null || logs().count { "Authentication Failed" in it } > failures })
        return view
    }

    /**
     * Also checks that the callback delivered this very view, so a failed authentication fails the
     * test here.
     */
    protected fun startReady(options: MapSdkOptions = MapSdkOptions("key", logLevel = TWCLogLevel.Info)) =
        start(options).also { assertSame(it, ready) }
}
