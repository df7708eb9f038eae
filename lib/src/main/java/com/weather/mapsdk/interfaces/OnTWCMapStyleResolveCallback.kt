package com.weather.mapsdk.interfaces

/** Supplies the style of a custom TWCMapSDKStyle. */
interface OnTWCMapStyleResolveCallback {
    fun styleValue(): String?
}
