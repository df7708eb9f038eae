package com.weather.pangea.source.raster

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.TileState
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.SeriesSource
import com.weather.pangea.source.TiledSourceSupport
import com.weather.pangea.source.TiledSourceSupportStrategy
import com.weather.pangea.source.dataUrl
import java.util.UUID
import kotlin.time.Instant

/** Settings of a [SunRasterSource]: its [id] in the map (a fresh one when null) and the [validity] of its times. */
class SunRasterSourceOptions {
    var id: String? = null
    /**
     * This is passed through to the series source for its times.
     */
    var validity: Validity? = null
}

/**
 * The raster tiles of product [objectId] of product set [id] from the data server: times from
 * `/v3/TileServer/series/productSet/<id>?apiKey=`, a PNG tile from `/v3/TileServer/tile/<objectId>?ts=<epoch seconds>&xyz=<x>:<y>:<z>&apiKey=`.
 */
class SunRasterSource(
    private val objectId: String,
    id: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    options: SunRasterSourceOptions = SunRasterSourceOptions()
) : SeriesSource(httpClient, "$dataUrl/v3/TileServer/series/productSet/$id?apiKey=$apiKey", objectId, options.validity, null) {
    /**
     * The constructor's id names the product set only in the series URL. The map id comes from the
     * options.
     */
    override val id = options.id ?: UUID.randomUUID().toString()

    private val support = TiledSourceSupport(scope, TileScheme.WMTS, TILE_LIMIT, object : TiledSourceSupportStrategy {
        override suspend fun downloadTile(tile: DataTile): DataTile {
            // Every tile time must be an instant. The server takes whole epoch seconds, so any
            // sub-second part is dropped.
            val ts = (tile.time as DataTimeInstant).instant.epochSeconds
            val url = "$dataUrl/v3/TileServer/tile/$objectId?ts=$ts&xyz=${tile.x}:${tile.y}:${tile.z}&apiKey=$apiKey"
            val result = httpClient.request(url).executeForDataBuffer { it }
            // Any result other than HttpSuccess marks the tile FAILED.
            return if (result is HttpSuccess) tile.changeData(result.result) else tile.changeState(TileState.FAILED)
        }
    })

    /**
     * Only times still present in some sequence stay in the cache.
     */
    override fun timesChanged() = support.cleanupCache(sequences.flatMap { it.times })

    /** Fetches the tiles of [bounds] at [zoom] for the current sequence's time closest to [time] (none without times). */
    internal fun fetch(
        bounds: GeoBounds,
        zoom: Int,
        time: Instant,
        token: Any?,
        preload: Boolean,
        callback: (FetchProgress) -> Unit
    ): FetchProgress? {
        // Without a current sequence or a closest time, the tile list is empty.
        val tiles = currentSequence?.findClosest(time)?.let { dataTime ->
            MercatorProjection.calculateTiles(bounds, zoom, TILE_SIZE).map { DataTile(it.x, it.y, it.z, it.size, dataTime) }
        }.orEmpty()
        return support.fetch(tiles, !preload, preload, token, callback)
    }

    private companion object {
        /**
         * This is the pixel width given to the Mercator tile calculation.
         */
        const val TILE_SIZE = 512
        const val TILE_LIMIT = 256
    }
}
