package com.weather.pangea.geography

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A position on the earth in degrees; longitude comes first. */
data class GeoPoint(val longitude: Double, val latitude: Double) {
    /** The point reached by travelling [distance] from here along the great circle with initial [bearing] (degrees clockwise from north). */
    fun calculateDestination(bearing: Double, distance: Distance): GeoPoint {
        // Arc length over the earth radius gives the central angle in radians; for example, 100 km
        // is about 0.0157 rad.
        val angular = distance.meters / EARTH_RADIUS_METERS
        val lat1 = Math.toRadians(latitude)
        val lon1 = Math.toRadians(longitude)
        val theta = Math.toRadians(bearing)
        // Spherical law for the destination latitude, taken from the start latitude, the angle
        // travelled and the bearing.
        val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(theta))
        val lon2 = lon1 + atan2(sin(theta) * sin(angular) * cos(lat1), cos(angular) - sin(lat1) * sin(lat2))
        // Adding 540 before the modulo puts the longitude in [-180, 180); for example, 190° gives
        // (730 % 360) - 180 = -170.
        return GeoPoint((Math.toDegrees(lon2) + 540) % 360 - 180, Math.toDegrees(lat2))
    }

    /** Great-circle (haversine) distance to [other]. */
    internal fun distanceTo(other: GeoPoint): Distance {
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLon = Math.toRadians(other.longitude - longitude)
        // a is the haversine of the central angle; 2·asin(√a) turns it back into radians before it
        // is scaled by the radius.
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(dLon / 2).let { it * it }
        return Distance(2 * EARTH_RADIUS_METERS * asin(sqrt(a)))
    }
}
