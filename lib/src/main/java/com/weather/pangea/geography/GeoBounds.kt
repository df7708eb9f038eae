package com.weather.pangea.geography

/** A latitude/longitude box in degrees. */
data class GeoBounds(val west: Double, val south: Double, val east: Double, val north: Double) {
    /**
     * Corners are built longitude first, like GeoPoint, so east or west gives the first coordinate
     * and north or south the second.
     */
    val northEast get() = GeoPoint(east, north)
    val southEast get() = GeoPoint(east, south)
    val southWest get() = GeoPoint(west, south)
    val northWest get() = GeoPoint(west, north)

    /** Whether the two boxes overlap (touching edges count). */
    fun intersects(other: GeoBounds) =
        west <= other.east && other.west <= east && south <= other.north && other.south <= north

    /** Whether [point] lies inside the box or on its edge. */
    fun contains(point: GeoPoint) =
        point.longitude in west..east && point.latitude in south..north

    companion object {
        /** The whole earth. */
        val WORLD = GeoBounds(-180.0, -90.0, 180.0, 90.0)
    }
}
