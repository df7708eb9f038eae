package com.weather.mapsdk.interfaces

/** Listener for taps on markers. */
interface OnTWCMapMarkerTapCallback
