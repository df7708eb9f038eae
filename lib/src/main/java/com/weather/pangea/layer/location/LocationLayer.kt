package com.weather.pangea.layer.location

import com.weather.pangea.layer.Layer
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle

/** How the device's location is drawn: a puck (with [puckImage]) or an [accuracyRing], with or without bearing. */
class LocationLayerOptions {
    var puckEnabled = true
    var puckImage: ImageStyle? = null
    var accuracyRing: ShapeStyle? = null
    /**
     * Every layer left with this default reports the same id.
     */
    var id = "location"
    var bearingEnabled = true
}

/** Draws the device's location as [options] say; the renderer places it. */
class LocationLayer(val options: LocationLayerOptions) : Layer {
    /**
     * Read from options on each access, so changing options.id later changes the id the layer
     * reports.
     */
    override val id get() = options.id

    /** Whether the puck is drawn. */
    val puckEnabled get() = options.puckEnabled

    /** The renderer tracks the location itself. */
    override fun activate() = Unit

    /** The renderer tracks the location itself. */
    override fun deactivate() = Unit
}
