// Stand-in for the map renderer: a layer that groups basemap style layers; it draws nothing.
package com.weather.pangea.mapbox.geo

import com.weather.pangea.layer.Layer

/** Groups the basemap style layers [layerIds] under [id], so data layers can be placed against them. */
class MapboxGeoLayer(val layerIds: List<String>, override val id: String) : Layer {
    /** Whether the layer is active. */
    var isActive = false
        private set

    override fun activate() {
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }
}
