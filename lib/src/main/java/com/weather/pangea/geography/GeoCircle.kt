package com.weather.pangea.geography

/** The area within [radius] of [center], measured along great circles. */
data class GeoCircle(val center: GeoPoint, val radius: Distance) {
    /** Whether [point] lies inside the circle or on its edge. */
    fun contains(point: GeoPoint) = center.distanceTo(point).meters <= radius.meters
}
