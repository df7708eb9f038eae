package com.weather.mapsdk.enums

/**
 * Temperature units, stored as their value in the map settings.
 */
enum class TWCMapSDKUnits(val value: Int) {
    Imperial(1),
    Metric(2);

    /**
     * fromInt throws NoSuchElementException for any value other than 1 or 2.
     */
    companion object {
        /** The unit stored as [value]. */
        fun fromInt(value: Int): TWCMapSDKUnits = entries.first { it.value == value }
    }
}
