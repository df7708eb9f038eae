package com.weather.mapsdk.enums

import com.weather.mapsdk.layers.TWCLooping
import com.weather.pangea.source.raster.SunRasterSourceOptions

/** Raster layer types, each with its observed and forecast products and its animation window. */
enum class TWCMapSDKRasterLayerType(
    private val observed: List<String>,
    private val future: List<String>,
    private val looping: TWCLooping,
    private val displayName: String,
) {
    /** Radar: the last 2 hours observed and 1 hour of forecast, in 5-minute steps. */
    Radar(listOf("radar"), listOf("radarFcst"), TWCLooping(120, 60, 300, 300), "Radar"),

    /** Radar forecast only, 24 hours ahead in hourly steps. */
    RadarFcst24hr(emptyList(), listOf("radarFcst24hr"), TWCLooping(0, 1440, 0, 3600), "Radar Forecast 24hr");

    /** Observed products; one raster layer each. */
    fun observedProducts(): List<String> = observed

    /** Forecast products; one raster layer each. */
    fun futureProducts(): List<String> = future

    /** Options of the raster sources of this type. */
    fun options() = SunRasterSourceOptions()

    /** Animation window and step sizes. */
    fun looping(): TWCLooping = looping

    /** Readable name for messages. */
    fun displayName(): String = displayName
}
