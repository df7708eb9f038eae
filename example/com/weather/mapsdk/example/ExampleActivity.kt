/*
 * Registers the SDK options, makes a TWCMapView the whole content view and initialises it with the
 * light style; all other work waits for the ready callback. That callback centres the map, sets
 * the local radar listener, adds the four layers in order and starts playback. Each outcome is
 * appended to steps for a runner to read after driving the activity. When a local radar site is
 * reported, it is focused and playback is started again on a later message.
 */
package com.weather.mapsdk.example

import android.app.Activity
import android.os.Bundle
import com.weather.mapsdk.TWCMapSDKInitializer
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.interfaces.OnLocalRadarSiteAddedListener
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.props.MapSdkOptions

/** A caller's screen: a weather map around Boston with radar, earthquakes, alerts and local radar, playing. */
class ExampleActivity : Activity() {
    /** The map on screen. */
    lateinit var map: TWCMapView
    /** The layers added once the map is ready. */
    val radar = TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar)
    val earthquakes = TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes)
    /**
     * Built lazily because both layers take the activity as their Context, so they are created at
     * first access in onMapReady, after onCreate, and not while the activity object is being
     * constructed.
     */
    val alerts by lazy { TWCMapSDKAlertLayer(this, "alerts") }
    val localRadar by lazy { TWCMapSDKLocalRadarLayer(this, listOf("KBOX"), isSmart = false) }
    /** What each step did, in order. */
    val steps = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // localRadarKey is set here because without it no radar status is loaded and localRadar
        // would get no site; the Error level keeps Info messages out of the log.
        TWCMapSDKInitializer[this].register(MapSdkOptions("example-key", localRadarKey = "example-map", logLevel = TWCLogLevel.Error))
        map = TWCMapView(this, null)
        setContentView(map)
        map.initMap(TWCMapSDKStyle.Light, object : OnTWCMapReadyCallback {
            override fun onMapReady(mapView: TWCMapView) {
                mapView.setCenter(42.36, -71.06, 6.0, false)
                steps += "map ready, centred on ${mapView.mapCenter} at zoom ${mapView.getZoomLevel()}"
                localRadar.setLocalRadarSiteAddedListener(object : OnLocalRadarSiteAddedListener {
                    override fun localRadarSiteAdded(siteId: String) {
                        // Focusing activates the site, which stops the animation; play on once it has taken over.
                        localRadar.focusLocalRadar(siteId, false)
                        steps += "local radar site $siteId added and focused: centre ${mapView.mapCenter}, zoom ${"%.2f".format(mapView.getZoomLevel())}"
                        mapView.post { mapView.play() }
                    }
                })
                // The listener above is set before this loop, so it is already in place when
                // localRadar is added; each addLayer result is recorded under the layer's class
                // name.
                for (layer in listOf(radar, earthquakes, alerts, localRadar)) {
                    steps += "${layer.javaClass.simpleName} added: ${mapView.addLayer(layer)}"
                }
                mapView.play()
                steps += "playing: ${mapView.isPlaying()}"
            }
        })
    }
}
