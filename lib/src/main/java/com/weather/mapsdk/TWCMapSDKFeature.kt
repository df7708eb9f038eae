package com.weather.mapsdk

/** A map feature found at a tapped point, with its data properties. */
open class TWCMapSDKFeature(val properties: Map<String, Any?>)
