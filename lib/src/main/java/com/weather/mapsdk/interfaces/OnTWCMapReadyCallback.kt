package com.weather.mapsdk.interfaces

import com.weather.mapsdk.TWCMapView

/** Called once the map of a TWCMapView is ready to use. */
interface OnTWCMapReadyCallback {
    fun onMapReady(mapView: TWCMapView)
}
