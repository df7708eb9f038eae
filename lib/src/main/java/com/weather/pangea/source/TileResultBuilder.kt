package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/** Collects the tiles of one fetch into its result. */
interface TileResultBuilder {
    /** A tile found in the cache. */
    fun add(tile: DataTile)

    /** [resultTile] loaded for [requestedTile]. */
    fun addFetched(requestedTile: DataTile, resultTile: DataTile)

    /** A cached ancestor [placeholder] to show for the missing [tile]. */
    fun addPlaceholder(tile: DataTile, placeholder: DataTile?)

    /** The tiles to show now. */
    fun build(): List<DataTile>
}

/** Loads the tiles of a [TiledSourceSupport]. */
interface TiledSourceSupportStrategy {
    /** Loads [tile]: the tile with its data (state LOADED), or marked FAILED. */
    suspend fun downloadTile(tile: DataTile): DataTile
}
