/*
 * Gathers the tiles for one result: loaded tiles in arrival order, plus a parent standing in for
 * each requested tile until it is fetched; build lists those parents first, then the loaded tiles,
 * with no duplicates.
 */
package com.weather.pangea.source

import com.weather.pangea.data.DataTile

public class BlendingTileResultBuilder(capacity: Int) :
    TileResultBuilder {
    private val loadedTiles = ArrayList<DataTile>(capacity)
    private val parentTiles = LinkedHashMap<DataTile, DataTile>()

    public override fun add(tile: DataTile) {
        loadedTiles.add(tile)
    }

    public override fun addFetched(requestedTile: DataTile, resultTile: DataTile) {
        parentTiles.remove(requestedTile)
        loadedTiles.add(resultTile)
    }

    public override fun addPlaceholder(tile: DataTile, parent: DataTile?) {
        parent?.let {
            parentTiles[tile] = it
        }
    }

    public override fun build(): List<DataTile> {
        // For example, with parent P held for tile A and loaded tiles B and P, the result is [P,
        // B].
        return (parentTiles.values.asSequence() + loadedTiles.asSequence()).distinct().toList()
    }
}
