package com.weather.mapsdk.models

/** A screen offset in pixels. */
data class Offset(val xPosition: Int, val yPosition: Int)
