package com.weather.pangea.source.feature

import com.weather.pangea.source.feature.internal.TileProvider

/**
 * How to fetch features: the tiles from [tileProvider] (else the Mercator grid), whether ranged fetches
 * [dedupe] by id, whether to [blend] cached ancestors in, whether this only [preload]s, and the [token]
 * of the previous fetch.
 */
class FeatureFetchOptions(
    val tileProvider: TileProvider? = null,
    val dedupe: Boolean = true,
    val blend: Boolean = true,
    val preload: Boolean = false,
    val token: Any? = null
)
