package com.weather.mapsdk.models.radar

/**
 * A local radar site of the radars/status response, read with Gson.
 *
 * @property status "online" when the site delivers data
 * @property rangeOverGround the radar's range in kilometres
 */
internal data class LocalRadar(
    val siteId: String = "",
    val status: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val rangeOverGround: Double = 0.0,
    val market: Market? = null,
) {
    /** The market a site serves, with the URLs of its icons. */
    data class Market(
        val name: String? = null,
        val menuIcon: String? = null,
        val mapIconOnline: String? = null,
        val mapIconOffline: String? = null,
    )
}
