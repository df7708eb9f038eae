// Stand-in for the data server: raster and feature product times computed from the clock and the step the
// test sets, a small PNG per raster tile and time, and feature tiles as GeoJSON cut to the tile from the
// features the test hands it (alerts are features too).
package com.weather.stubs

import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okio.Buffer

/**
 * The data host, under `/v3/TileServer/`: `series/productSet/<set>` and `series/product/<product>` list times
 * (`{"seriesInfo":{"<product>":{"series":[{"ts":<epoch seconds>},...]}}}`, newest first), `tile/<product>` gives a
 * raster tile's PNG and `features/<product>` a feature tile's GeoJSON, both for `?ts=<epoch seconds>&xyz=<x>:<y>:<z>`
 * (WMTS rows). Every request needs an `apiKey`; unknown products and times get 404.
 */
class DataHandler : Handler {
    /** A feature to serve: a point (one position) or a polygon (its ring) of longitude/latitude pairs. */
    class StubFeature(val id: String, val positions: List<Pair<Double, Double>>, val properties: Map<String, Any?> = emptyMap())

    /** The clock the times are computed from, in epoch milliseconds. */
    var clock: () -> Long = System::currentTimeMillis

    private inner class Product(val step: Duration, val frames: IntRange, val features: List<StubFeature>) {
        /** The clock rounded down to the step, moved by each frame, newest first. */
        fun times(): List<Long> {
            val step = step.inWholeSeconds
            val base = clock() / 1000 / step * step
            return frames.map { base + it * step }.sortedDescending()
        }
    }

    private val rasters = mutableMapOf<String, MutableMap<String, Product>>()
    private val features = mutableMapOf<String, Product>()

    /** Serves raster [product] of [productSet] at the times [frames] steps of [step] from now (0: the latest step). */
    fun raster(productSet: String, product: String, step: Duration, frames: IntRange) {
        rasters.getOrPut(productSet) { mutableMapOf() }[product] = Product(step, frames, emptyList())
    }

    /** Serves [featureList] as feature [product] at the times [frames] steps of [step] from now. */
    fun features(product: String, step: Duration, frames: IntRange, featureList: List<StubFeature>) {
        features[product] = Product(step, frames, featureList)
    }

    override fun handle(request: RecordedRequest): MockResponse {
        val url = request.url
        if (url.queryParameter("apiKey").isNullOrEmpty()) return MockResponse(code = 401)
        val name = url.pathSegments.last()
        return when (url.encodedPath.substringBeforeLast('/')) {
            "/v3/TileServer/series/productSet" -> rasters[name]?.let(::series)
            "/v3/TileServer/series/product" -> features[name]?.let { series(mapOf(name to it)) }
            "/v3/TileServer/tile" -> rasters.values.firstNotNullOfOrNull { it[name] }?.let { tile(it, url, ::png) }
            "/v3/TileServer/features" -> features[name]?.let { product -> tile(product, url) { ts, x, y, z -> geoJson(product, ts, x, y, z) } }
            else -> null
        } ?: MockResponse(code = 404)
    }

    private fun series(products: Map<String, Product>) = MockResponse(
        body = Gson().toJson(mapOf("seriesInfo" to products.mapValues { (_, product) ->
            mapOf("series" to product.times().map { mapOf("ts" to it) })
        }))
    )

    private fun tile(product: Product, url: HttpUrl, answer: (Long, Int, Int, Int) -> MockResponse): MockResponse? {
        val ts = url.queryParameter("ts")?.toLongOrNull()?.takeIf { it in product.times() } ?: return null
        val (x, y, z) = url.queryParameter("xyz")?.split(':')?.map { it.toInt() } ?: return null
        return answer(ts, x, y, z)
    }

    /** A 4-pixel square PNG whose colour tells the tile and time apart. */
    private fun png(ts: Long, x: Int, y: Int, z: Int): MockResponse {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 4, 4, IntArray(16) { listOf(ts, x, y, z).hashCode() }, 0, 4)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse.Builder().headers(headersOf("Content-Type", "image/png")).body(Buffer().write(bytes)).build()
    }

    /** The features whose box meets the tile's, each stamped with the time (`validTime`, epoch ms). */
    private fun geoJson(product: Product, ts: Long, x: Int, y: Int, z: Int): MockResponse {
        val n = 2.0.pow(z)
        fun lon(column: Int) = column / n * 360 - 180
        fun lat(row: Int) = Math.toDegrees(atan(sinh(PI * (1 - 2 * row / n))))
        val inTile = product.features.filter { feature ->
            feature.positions.minOf { it.first } <= lon(x + 1) && feature.positions.maxOf { it.first } >= lon(x) &&
                feature.positions.minOf { it.second } <= lat(y) && feature.positions.maxOf { it.second } >= lat(y + 1)
        }
        return MockResponse(body = Gson().toJson(mapOf("type" to "FeatureCollection", "features" to inTile.map { feature ->
            val geometry = if (feature.positions.size == 1) {
                mapOf("type" to "Point", "coordinates" to feature.positions[0].toList())
            } else {
                mapOf("type" to "Polygon", "coordinates" to listOf(feature.positions.map { it.toList() }))
            }
            mapOf("type" to "Feature", "id" to feature.id, "geometry" to geometry, "properties" to feature.properties + ("validTime" to ts * 1000))
        })))
    }
}
