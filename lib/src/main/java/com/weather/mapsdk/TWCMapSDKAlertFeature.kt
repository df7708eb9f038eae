package com.weather.mapsdk

/** A weather alert found at a tapped point. */
class TWCMapSDKAlertFeature(properties: Map<String, Any?>) : TWCMapSDKFeature(properties)
