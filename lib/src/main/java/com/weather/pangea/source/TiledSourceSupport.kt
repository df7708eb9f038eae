/*
 * Serves tile fetches through a loading cache whose downloads go to the strategy. Each fetch asks
 * the cache for every tile, fills a result builder chosen by the blend and preload flags, and
 * wraps the pending requests in a progress object. Later loads add to the same builder and resend
 * the rebuilt result through the callback.
 */
package com.weather.pangea.source

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope

class TiledSourceSupport(
    scope: CoroutineScope, tileScheme: TileScheme,
    initialTileLimit: Int,
    private val strategy: TiledSourceSupportStrategy
) {
    private val tileLimitSource: TriggerableEventSource<Int> = createEventSource()
    /**
     * Only a positive count or -1 passes, so 0 or -5 throws IllegalArgumentException; accepted
     * values are forwarded to the cache by the subscription in init.
     */
    var tileLimit: Int by event(tileLimitSource, initialTileLimit) {
        require(it > 0 || it == -1) { "$it is invalid tileLimit" }
    }

    private val cache: LoadingDataTileCache = LoadingDataTileCache(
        scope, initialTileLimit, tileScheme
    ) { tile ->
        strategy.downloadTile(tile)
    }

    internal val tileLimitChanged: EventSource<Int> get() = tileLimitSource

    init {
        tileLimitChanged.subscribe { cache.tileLimit = it }
    }

    fun fetch(
        tiles: List<DataTile>,
        blend: Boolean,
        preload: Boolean,
        source: Any?,
        callback: (FetchProgress) -> Unit
    ): FetchProgress? = fetch(tiles, blend, preload, source, null, callback)

    private fun fetch(
        tiles: Collection<DataTile>,
        blend: Boolean,
        preload: Boolean,
        source: Any?,
        dataTime: DataTime?,
        onProgress: (FetchProgress) -> Unit
    ): LoadingDataTileCacheProgress? {
        // Preload wins over blend: blend=true with preload=true gives blending=false and the
        // preload builder, whose build is always empty.
        val blending = blend && !preload
        val token = Triple(tiles, blending, preload)
        // When the caller passes a source equal to this call's tiles and flags, nothing is fetched
        // and null is returned.
        if (source == token) {
            return null
        }

        val tileResultBuilder = if (preload) {
            PreloadTileResultBuilder()
        } else if (blending) {
            BlendingTileResultBuilder(tiles.size)
        } else {
            NonBlendingTileResultBuilder(tiles.size)
        }

        var progress: LoadingDataTileCacheProgress? = null
        // A load can arrive before progress is assigned below; the tile is still added to the
        // builder first, so the build at construction already includes it.
        val onLoad: (DataTile, DataTile) -> Unit = { requestedTile, loadedTile ->
            tileResultBuilder.addFetched(requestedTile, loadedTile)
            // This progress instance is certain to exist, it just might not be assigned to this
            // variable because that assignment is happening immediately after the call returns.
            progress?.apply {
                result = tileResultBuilder.build()
                onProgress(this)
            }
        }
        // Hits map to null and misses to their request, which is what the progress counts as
        // cached versus completed, pending or failed.
        val tileRequests = tiles.map { tile ->
            when (val tileResult = cache.findTile(tile, blending, onLoad)) {
                is CacheHit -> {
                    tileResultBuilder.add(tileResult.tile)
                    null
                }
                is CacheMiss -> {
                    tileResultBuilder.addPlaceholder(tile, tileResult.placeholder)
                    tileResult.request
                }
            }
        }
        progress = LoadingDataTileCacheProgress(tileRequests, token, tileResultBuilder.build(), dataTime)
        return progress
    }

    /** Drops the cached tiles of times not in [timesToKeep]. */
    internal fun cleanupCache(timesToKeep: Iterable<DataTime>) = cache.cleanupCache(timesToKeep)

    /**
     * The limit source is completed before the cache is disposed, so no later limit change reaches
     * a disposed cache.
     */
    internal fun complete() {
        tileLimitSource.complete()
        cache.dispose()
    }
}
