package com.weather.mapsdk.interfaces

import com.weather.mapsdk.props.MapOptions

/** Result of the SDK's provisioning request. */
internal interface OnTWCMapSDKAuthCallback {
    fun onAuthSuccess(mapOptions: MapOptions)
    fun onAuthFailure(message: String)
}
