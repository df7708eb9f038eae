// Stand-in for the map renderer: what every viewport offers the layers and the SDK.
package com.weather.pangea.map

import com.weather.pangea.core.EventSource
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.time.Animator

/** A map's visible area, its camera, the animator that drives its layers and its ordered layers. */
interface MapViewport {
    val zoomLevel: Double
    val bounds: GeoBounds
    val geoCenter: GeoPoint
    val animator: Animator
    val layers: LayerRegistry
    val basemap: Any?

    /** Loads [style] as the basemap and calls [onLoaded] once it is in place. */
    fun changeBasemap(style: Any, onLoaded: () -> Unit)

    /** Fires after the camera or the visible area changed. */
    val cameraChanged: EventSource<Unit>
}
