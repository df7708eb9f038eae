package com.weather.pangea.source

import com.weather.pangea.data.DataTile

/**
 * Every method ignores its input, so build always returns an empty list and callers receive no
 * tiles while the cache still loads them.
 */
internal class PreloadTileResultBuilder : TileResultBuilder {
    override fun add(tile: DataTile) {
        // nothing to do here - this kind of item is for preload
    }

    override fun addFetched(requestedTile: DataTile, resultTile: DataTile) {
        // nothing to do here - this kind of item is for preload
    }

    override fun addPlaceholder(tile: DataTile, placeholder: DataTile?) {
        // nothing to do here - this kind of item is for preload
    }

    override fun build(): List<DataTile> {
        // nothing to build here - this kind of item is for preload
        return emptyList()
    }
}
