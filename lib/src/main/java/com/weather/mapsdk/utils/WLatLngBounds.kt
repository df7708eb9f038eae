package com.weather.mapsdk.utils

import com.weather.pangea.geography.GeoPoint

/** A latitude/longitude box given by its north-east and south-west corners. */
internal class WLatLngBounds(northeast: GeoPoint, southwest: GeoPoint) {
    /**
     * The parameters shadow these properties, so center uses this. to read the converted values.
     */
    val northeast = WLatLng(northeast.latitude, northeast.longitude)
    /**
     * contains needs southwest at or below northeast in both coordinates. Otherwise a range is
     * empty and nothing matches.
     */
    val southwest = WLatLng(southwest.latitude, southwest.longitude)
    /**
     * A plain average. For example, NE (10, 20) and SW (0, 0) give (5, 10).
     */
    val center = WLatLng(
        (this.northeast.latitude + this.southwest.latitude) / 2,
        (this.northeast.longitude + this.southwest.longitude) / 2,
    )

    /** True when [point] lies in the box, edges included. */
    fun contains(point: WLatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude &&
            point.longitude in southwest.longitude..northeast.longitude
}
