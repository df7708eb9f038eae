package com.weather.mapsdk.interfaces

import com.weather.mapsdk.TWCMapSDKFeature
import com.weather.pangea.core.Point

/** Called on a map tap with the screen point, the features found there, and whether any layer was hit. */
fun interface OnTWCMapTouchEventCallback {
    fun onTouching(point: Point, features: ArrayList<TWCMapSDKFeature>, isPointInsideBounds: Boolean)
}
