package com.weather.mapsdk.interfaces

/** Listener for SDK events. */
interface TWCMapSDKEventCallbacks
