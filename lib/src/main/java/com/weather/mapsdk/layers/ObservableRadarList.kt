package com.weather.mapsdk.layers

import com.weather.mapsdk.models.radar.LocalRadarData

/** The local radar sites of a layer; each site added is reported to [onChange] with true. */
internal class ObservableRadarList(private val onChange: (LocalRadarData, Boolean) -> Unit) {
    private val sites = mutableListOf<LocalRadarData>()

    /** Adds [radarData] and reports it. */
    fun add(radarData: LocalRadarData) {
        // Duplicates are kept: adding the same data twice stores it and reports it twice.
        sites.add(radarData)
        onChange(radarData, true)
    }
}
