package com.weather.mapsdk.models.radar

/** The radars/status response, read with Gson. */
internal data class RadarStatusResponse(val localRadars: ArrayList<LocalRadar> = arrayListOf())
