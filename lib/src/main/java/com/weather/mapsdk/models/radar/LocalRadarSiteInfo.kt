package com.weather.mapsdk.models.radar

/** A local radar site as offered to the caller; the icons are URLs. */
data class LocalRadarSiteInfo(
    val siteId: String,
    val status: String?,
    val marketName: String?,
    val marketMenuIcon: String?,
    val onlineIcon: String?,
    val offlineIcon: String?,
    val latitude: Double,
    val longitude: Double,
)
