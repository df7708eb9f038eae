package com.weather.mapsdk.layers

/** Time windows (minutes) and frame steps (seconds) of an animated raster layer type. */
data class TWCLooping(
    val observedMinutes: Int,
    val predictedMinutes: Int,
    val observedStepSizeSeconds: Int,
    val predictedStepSizeSeconds: Int,
)
