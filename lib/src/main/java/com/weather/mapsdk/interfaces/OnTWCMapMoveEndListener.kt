package com.weather.mapsdk.interfaces

/** Called each time the map camera stops moving. */
interface OnTWCMapMoveEndListener {
    fun onMapMoved()
}
