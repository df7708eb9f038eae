package com.weather.mapsdk.utils

import com.weather.pangea.geography.GeoPoint

/**
 * GeoPoint takes longitude first. The distance in metres is divided by 1000 to give kilometres.
 */
internal object NavUtils {
    /** Great-circle distance in kilometres between two positions in degrees. */
    fun kilometersBetweenLatLng(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        GeoPoint(lon1, lat1).distanceTo(GeoPoint(lon2, lat2)).meters / 1000
}
