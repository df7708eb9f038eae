package com.weather.pangea.layer

import com.weather.pangea.map.MapViewport

/** Something a map draws, kept in the viewport's layers under [id]. */
interface Layer {
    /**
     * Each implementation picks its own; the feature, raster and overlay layers default to a
     * random UUID.
     */
    val id: String

    /** Starts following the viewport and loading what the layer shows. */
    fun activate()

    /** Stops loading and showing data. */
    fun deactivate()

    /** Called with the viewport when the layer is added to it, and with null when it is removed. */
    fun onAttached(viewport: MapViewport?) {}
}
