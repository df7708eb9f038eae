/*
 * Loads a product's features tile by tile from the data server. Its times come from the series
 * list that SeriesSource loads. Each fetch goes through the support object, which calls
 * loadFeatures for the tiles it needs. loadFeatures parses the GeoJSON FeatureCollection of one
 * tile and time into Feature objects. The support shares the source's coroutine scope, and each
 * change to the offered times has it drop cached data for times no longer offered.
 */
package com.weather.pangea.source.feature

import com.google.gson.Gson
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.SeriesSource
import com.weather.pangea.source.dataUrl
import com.weather.pangea.source.feature.internal.TemporalTiledFeatureSourceSupport
import com.weather.pangea.time.TimeSpan
import java.util.UUID
import kotlin.time.Instant

/**
 * The features of product [productKey] from the data server: times from `/v3/TileServer/series/product/<productKey>?apiKey=`,
 * a tile's GeoJSON FeatureCollection from `/v3/TileServer/features/<productKey>?ts=<epoch seconds>&xyz=<x>:<y>:<z>&apiKey=`.
 */
class SunFeatureSource(
    private val productKey: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    options: SunFeatureSourceOptions = SunFeatureSourceOptions()
) : SeriesSource(
    httpClient, "$dataUrl/v3/TileServer/series/product/$productKey?apiKey=$apiKey", productKey, options.validity, options.filter
) {
    override val id = UUID.randomUUID().toString()

    /**
     * The lambda runs with the tile to load as its receiver, so this is the tile and not the
     * source.
     */
    private val support = TemporalTiledFeatureSourceSupport(
        true, TimeSpan.ZERO, null, null, TILE_LIMIT, this, options.validity, Tile.SIZE_512, scope
    ) { customize -> loadFeatures(this, customize) }

    override fun timesChanged() = support.cleanupUnusedTimesFromCache()

    /** Fetches the features of [bounds] at [zoom] for [time]. */
    internal fun fetch(bounds: GeoBounds, zoom: Int, time: Instant, options: FeatureFetchOptions, callback: (FetchProgress) -> Unit) =
        support.fetch(bounds, zoom, time, options, callback)

    private suspend fun loadFeatures(
        tile: DataTile,
        customize: FeatureOptions.(feature: MutableMap<String, Any?>, properties: MutableMap<String, Any?>) -> Boolean
    ): Set<Feature>? {
        // Tiles of this source carry a DataTimeInstant time, and the cast fails for any other
        // kind. The time is sent as whole epoch seconds.
        val ts = (tile.time as DataTimeInstant).instant.epochSeconds
        val url = "$dataUrl/v3/TileServer/features/$productKey?ts=$ts&xyz=${tile.x}:${tile.y}:${tile.z}&apiKey=$apiKey"
        val result = httpClient.request(url).executeForString { json ->
            (Gson().fromJson(json, Map::class.java)["features"] as List<*>).mapNotNullTo(LinkedHashSet()) {
                @Suppress("UNCHECKED_CAST")
                val feature = it as MutableMap<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val properties = feature["properties"] as? MutableMap<String, Any?> ?: mutableMapOf()
                val options = FeatureOptions()
                // customize may edit the feature and property maps and set the time and expiry in
                // options. When it returns false, the feature is left out.
                if (!options.customize(feature, properties)) return@mapNotNullTo null
                val geometry = feature["geometry"] as Map<*, *>
                val type = geometry["type"] as String
                val coordinates = geometry["coordinates"] as List<*>
                // A point has one position and a polygon its outer ring; other shapes list theirs.
                val positions = when (type) {
                    "Point" -> listOf(coordinates)
                    "Polygon" -> coordinates.first() as List<*>
                    else -> coordinates
                }.map { (it as List<*>).let { p -> GeoPoint(p[0] as Double, p[1] as Double) } }
                // A feature without an id uses its positions list as its id.
                Feature(feature["id"] ?: positions, type, positions, properties, options.time, options.expires)
            }
        }
        // Any result other than a success gives null in place of a feature set.
        return (result as? HttpSuccess)?.result
    }

    private companion object {
        const val TILE_LIMIT = 256
    }
}
