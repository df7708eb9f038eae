package com.weather.mapsdk.interfaces

/** Called when the layers of a local radar site have been added to the map. */
interface OnLocalRadarSiteAddedListener {
    fun localRadarSiteAdded(siteId: String)
}
