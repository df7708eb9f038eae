package com.weather.pangea.geography

import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/** Spherical (web) Mercator maths; pixel space is that of 512-pixel tiles, with (0, 0) at the north-west corner. */
object MercatorProjection {
    /**
     * The latitude where the square web Mercator world ends; yFraction clamps to it because the
     * poles project to infinity.
     */
    private const val MAX_LATITUDE = 85.05112877980659
    private const val TILE_SIZE = 512.0

    /** The pixel of [geoPoint] at [zoom]. */
    fun convertToPixel(geoPoint: GeoPoint, zoom: Double): Point {
        // World width in pixels doubles per zoom level: 512 at zoom 0 and 1024 at zoom 1, with
        // fractional zooms in between.
        val world = TILE_SIZE * 2.0.pow(zoom)
        return Point(xFraction(geoPoint.longitude) * world, yFraction(geoPoint.latitude) * world)
    }

    /** The geographic point at [pixel] for [zoom]. */
    fun convertToGeoPoint(pixel: Point, zoom: Double): GeoPoint {
        val world = TILE_SIZE * 2.0.pow(zoom)
        return GeoPoint(pixel.x / world * 360 - 180, latitudeAt(pixel.y / world))
    }

    /** The WMTS tiles of level [zoom] that cover [bounds], each [tileWidthPx] pixels wide. */
    fun calculateTiles(bounds: GeoBounds, zoom: Int, tileWidthPx: Int): Collection<Tile> {
        val count = 1 shl zoom
        // Clamping keeps the east edge at 180° (fraction 1.0) in the last tile instead of one past
        // it.
        fun index(fraction: Double) = floor(fraction * count).toInt().coerceIn(0, count - 1)
        val size = Size(tileWidthPx.toDouble(), tileWidthPx.toDouble())
        val xs = index(xFraction(bounds.west))..index(xFraction(bounds.east))
        // North gives the smaller y fraction, so rows run from the north edge down to the south.
        val ys = index(yFraction(bounds.north))..index(yFraction(bounds.south))
        return ys.flatMap { y -> xs.map { x -> Tile(x, y, zoom, size) } }
    }

    /** The geographic box covered by the WMTS [tile]. */
    fun convertToBounds(tile: Tile): GeoBounds {
        val count = (1 shl tile.z).toDouble()
        // Row y + 1 gives the south edge because WMTS rows count down from the north.
        return GeoBounds(
            tile.x / count * 360 - 180, latitudeAt((tile.y + 1) / count),
            (tile.x + 1) / count * 360 - 180, latitudeAt(tile.y / count)
        )
    }

    private fun xFraction(longitude: Double) = (longitude + 180) / 360

    private fun yFraction(latitude: Double): Double {
        val phi = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
    }

    /**
     * Inverse of yFraction: fraction 0 maps to MAX_LATITUDE, 0.5 to the equator and 1 to
     * -MAX_LATITUDE.
     */
    private fun latitudeAt(yFraction: Double) = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * yFraction))) - PI / 2)
}
