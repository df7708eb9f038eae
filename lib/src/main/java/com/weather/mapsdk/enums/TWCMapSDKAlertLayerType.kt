package com.weather.mapsdk.enums

/** Categories of alert styles. */
enum class TWCMapSDKAlertLayerType {
    Tropical,
}
