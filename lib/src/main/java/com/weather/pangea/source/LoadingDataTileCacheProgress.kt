package com.weather.pangea.source

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.data.DataTime
import com.weather.pangea.time.currentTime

/**
 * Progress report for a single [TiledSourceSupport.fetch] call
 */
internal class LoadingDataTileCacheProgress(
    // Null signifies the tile was already in the cache when the fetch call was made,
    // so the request is complete
    private val tileRequests: List<LoadingDataTileCache.TileRequest?>,
    override val token: Any,
    result: Any,
    /**
     * DataTime that was requested that is associated with this progress object
     * null means no time was requested
     */
    private val dataTime: DataTime?
) : FetchProgress, Disposable by SimpleDisposable({
    // When disposing this object, also cancel all pending tile requests that this instance created
    tileRequests.forEach { it?.cancel() }
}) {
    override var result: Any = result
    // Entries are null only for tiles served from the cache at fetch time, so this counts those
    // hits.
    override val cached = tileRequests.count { it == null }
    override val requested = tileRequests.size
    // Captured once at construction, so it marks when the fetch was made, not when progress is
    // read.
    private val fetchTime = currentTime
    // A null entry counts as complete, so cached tiles are always included; with no requests at
    // all this is zero, as is requested.
    override val completed get() = tileRequests.count { it?.isComplete ?: true }
    // Null entries are never pending or failed, so these counts cover only tiles that needed a
    // request.
    override val pending get() = tileRequests.count { it?.isPending == true }
    override val failed get() = tileRequests.count { it?.isFailed == true }

    override fun toString() =
        "LoadingDataTileCacheProgress(completed=$completed, cached=$cached, requested=$requested, pending=$pending, failed=$failed)"
}
