package com.weather.mapsdk.models.radar

import android.graphics.Bitmap
import com.weather.mapsdk.utils.WLatLngBounds
import com.weather.pangea.geography.EARTH_RADIUS_METERS
import com.weather.pangea.geography.GeoPoint
import kotlin.math.cos

/** A local radar site as its map layers use it, built from its radars/status entry. */
class LocalRadarData internal constructor(radar: LocalRadar) {
    val siteId: String = radar.siteId

    /** Object id of the site's radar data at the data host; also the name of its icon image. */
    val layerId: String = radar.siteId
    val latitude: Double = radar.latitude
    val longitude: Double = radar.longitude
    /**
     * Any status other than exactly "online", including a different case, counts as offline.
     */
    val isOnline: Boolean = radar.status == "online"

    /** Range of the radar in kilometres. */
    val rangeOverGround: Double = radar.rangeOverGround
    internal val market: LocalRadar.Market? = radar.market
    val onlineIconUrl: String? = market?.mapIconOnline
    val offlineIconUrl: String? = market?.mapIconOffline
    var onlineIcon: Bitmap? = null
    var offlineIcon: Bitmap? = null
}

/**
 * A box around the radar site reaching [km] kilometres north, south, east and west of it, or, when
 * [withRange] is true, its range plus [km].
 */
internal fun getBounds(localRadar: LocalRadarData, withRange: Boolean, km: Double): WLatLngBounds {
    val distance = if (withRange) localRadar.rangeOverGround + km else km
    // Arc length over radius gives the angle. For example, if the radius is 6,371 km, then 100 km
    // gives about 0.9 degrees of latitude.
    val dLat = Math.toDegrees(distance * 1000 / EARTH_RADIUS_METERS)
    // A degree of longitude shrinks with cos(latitude). At 60° the 0.9° becomes 1.8°, and near the
    // poles it grows without bound.
    val dLon = dLat / cos(Math.toRadians(localRadar.latitude))
    // GeoPoint takes longitude first. The first corner is north-east and the second is south-west.
    return WLatLngBounds(
        GeoPoint(localRadar.longitude + dLon, localRadar.latitude + dLat),
        GeoPoint(localRadar.longitude - dLon, localRadar.latitude - dLat),
    )
}
