package com.weather.mapsdk.enums

/** Keys of the options the SDK holds: registered SDK options, provisioned map options, radar status. */
internal enum class TWCOptions {
    /**
     * The MapOptions entry holds the SUN API key that local radar sources need.
     */
    MapSdkOptions,
    MapOptions,
    LocalRadarOptions,
}
