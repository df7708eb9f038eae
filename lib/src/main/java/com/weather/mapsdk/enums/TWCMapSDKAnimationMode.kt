package com.weather.mapsdk.enums

/** Which frames the animation plays: observed only, forecast only, or both in sequence. */
enum class TWCMapSDKAnimationMode {
    PAST,
    FUTURE,
    /**
     * A local radar layer whose parent is not a TWCMapSDKLocalRadarLayer is also animated as
     * COMBINED.
     */
    COMBINED,
}
