package com.weather.mapsdk.enums

/**
 * Log levels of the SDK. A message is logged when its level is at or above the level registered
 * in MapSdkOptions.
 */
enum class TWCLogLevel(val currentLevel: Int) {
    /**
     * Info is 0, the lowest level, so registering Info logs both levels and registering Error logs
     * only Error.
     */
    Info(0),
    Error(1),
}
