package com.weather.mapsdk.exception

/** Thrown when the SDK is used without what an operation requires (keys, authentication, a style). */
class TWCMapException(message: String) : RuntimeException(message)
