package com.weather.mapsdk.utils

/** A geographic position in degrees. */
data class WLatLng(val latitude: Double, val longitude: Double)
