package com.weather.mapsdk.utils

/**
 * Both ranges include their ends. NaN fails either check, so it is invalid.
 */
internal object LocationHelper {
    /** True for a latitude within ±90 and a longitude within ±180 degrees. */
    fun isValidLatLong(lat: Double, long: Double): Boolean = lat in -90.0..90.0 && long in -180.0..180.0
}
