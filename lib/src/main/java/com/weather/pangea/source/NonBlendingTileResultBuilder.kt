/*
 * Collects the tiles for a fetch that does not blend into a hash set, so duplicates collapse and
 * build lists them in no fixed order; placeholders are dropped and only the fetched tile is kept.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTile

internal class NonBlendingTileResultBuilder(capacity: Int) : TileResultBuilder {
    private val loadedTiles: HashSet<DataTile> = HashSet(capacity)

    override fun add(tile: DataTile) {
        loadedTiles.add(tile)
    }

    override fun addFetched(requestedTile: DataTile, resultTile: DataTile) {
        loadedTiles.add(resultTile)
    }

    override fun addPlaceholder(tile: DataTile, placeholder: DataTile?) {
        // nothing to put in place because not doing blending
    }

    override fun build(): List<DataTile> = loadedTiles.toList()
}
