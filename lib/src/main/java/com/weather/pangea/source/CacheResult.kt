package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/** What [LoadingDataTileCache.findTile] found. */
internal sealed class CacheResult

/** The cached [tile]. */
internal class CacheHit(val tile: DataTile) : CacheResult()

/** The tile is loading through [request]; [placeholder] is a cached ancestor to show meanwhile. */
internal class CacheMiss(val request: LoadingDataTileCache.TileRequest, val placeholder: DataTile?) : CacheResult()
