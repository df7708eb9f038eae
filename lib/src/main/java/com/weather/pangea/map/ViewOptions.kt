package com.weather.pangea.map

import com.weather.pangea.geography.GeoPoint

/** A camera target; what is left null stays as it is. Each `with` gives a copy with that value set. */
data class ViewOptions(val geoCenter: GeoPoint? = null, val zoomLevel: Double? = null) {
    /**
     * Returns a copy and leaves the receiver as it is; the same holds for withZoomLevel.
     */
    fun withGeoCenter(geoCenter: GeoPoint) = copy(geoCenter = geoCenter)
    fun withZoomLevel(zoomLevel: Double) = copy(zoomLevel = zoomLevel)
}
