package com.weather.pangea.source

import com.weather.pangea.core.Cache
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.coroutines.RefCountedSuspension
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.TileState
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Class that loads DataTile using a suspended provided functional.
 * This class automatically finds placeholders from cached parent tiles
 * at a larger parent tile zoom to temporarily represent the request tile. These
 * tiles are returned first, then a second time when the callback is finished.
 */
public class LoadingDataTileCache(
    private val scope: CoroutineScope,
    limit: Int,
    private var scheme: TileScheme,
    private val tileLoader: suspend (DataTile) -> DataTile
) {
    internal val cache = Cache<DataTile, DataTile>(limit)
    private val suspension = RefCountedSuspension<DataTile, DataTile>(scope)
    internal val removed: EventSource<Map<DataTile, DataTile>> get() = cache.removed
    /**
     * Assigning a new value resizes the backing cache at once.
     */
    internal var tileLimit: Int by PropertyDelegates.onChanged(limit) { cache.limit = it }

    /**
     * Finds a pre-loaded tile by [tile]. If the tile is not loaded, then a placeholder tile will
     * be found. Additionally, this function will begin loading the tile via [tileLoader] so that it
     * is present in the cache for future reads.
     * @param tile [DataTile] tile to find or load.
     * @param addPlaceholders [Boolean] value indicating whether or not to look up a placeholder
     * from the cache and accept a substitute tile from the [tileLoader] delegate.
     * @param loadCallback called when the input [tile] has been loaded into the cache.
     * @return [CacheResult]
     */
    internal fun findTile(
        tile: DataTile,
        addPlaceholders: Boolean,
        loadCallback: (DataTile, DataTile) -> Unit
    ): CacheResult {
        // The cache is keyed in this cache's scheme. Results go back in the caller's scheme.
        val schemedTile = tile.changeScheme(scheme)
        val cachedTile = cache[schemedTile]
        if (cachedTile != null) {
            return CacheHit(cachedTile.changeScheme(tile.scheme))
        } else {
            val placeholder = if (addPlaceholders) findPlaceholder(schemedTile) else null
            val loader = loadTile(schemedTile, addPlaceholders) {
                loadCallback(tile, it.changeScheme(tile.scheme))
            }
            return CacheMiss(loader, placeholder?.changeScheme(tile.scheme))
        }
    }

    private fun findPlaceholder(tile: DataTile): DataTile? {
        // Walks up the ancestors and returns the nearest one that is cached. It returns null once
        // the root is passed.
        var parent: DataTile? = tile.parent
        while (parent != null) {
            cache[parent]?.let {
                return it
            }
            parent = parent.parent
        }
        return null
    }

    private fun loadTile(
        tile: DataTile,
        addPlaceholders: Boolean,
        loadCallback: (DataTile) -> Unit
    ): TileRequest {
        val request = TileRequest()
        request.job = scope.launch {
            val resultTile = suspension.execute(tile) {
                tileLoader(tile)
            }
            // Only loaded results are cached, so a failed load is tried again on a later miss.
            if (resultTile.state == TileState.LOADED) {
                cache.add(resultTile, resultTile)
            }
            // The loader returned a substitute tile that was not asked for. The caller then gets
            // the requested tile marked FAILED, although a loaded substitute was still cached
            // above.
            if (!addPlaceholders && resultTile != tile) {
                request.state = TileState.FAILED
                loadCallback(tile.changeState(TileState.FAILED))
            } else {
                request.state = resultTile.state
                loadCallback(resultTile)
            }
        }
        return request
    }

    /**
     * Removes cached elements that do not exist in the set of [timesToKeep].
     * @param timesToKeep [Iterable<DataTime>]
     */
    internal fun cleanupCache(timesToKeep: Iterable<DataTime>) {
        // The keys to drop are gathered into a separate list first, so the cache is not changed
        // while its keys are being iterated.
        cache.keys.filter {
            it.time !in timesToKeep
        }.let { tilesToRemove ->
            cache.remove(tilesToRemove)
        }
    }

    /**
     * Disposes this cache by releasing all resources.
     */
    public fun dispose() {
        cache.dispose()
    }

    public class TileRequest {
        /**
         * loadTile sets this before returning the request, so cancel is safe on any request it
         * hands out.
         */
        internal lateinit var job: Job
        internal var state = TileState.LOADING
        /**
         * Only LOADED counts as complete. Other states set from a result match none of these
         * flags.
         */
        internal val isComplete get() = state == TileState.LOADED
        internal val isPending get() = state == TileState.LOADING
        internal val isFailed get() = state == TileState.FAILED

        internal fun cancel() {
            job.cancel()
        }
    }
}
