package com.weather.pangea.layer.overlay

import com.weather.pangea.layer.Layer
import com.weather.pangea.source.overlay.StaticOverlaySource
import java.util.UUID

/** Draws the markers of [overlaySource] as they are; there is nothing to load. */
class OverlayLayer(overlaySource: StaticOverlaySource, override val id: String = UUID.randomUUID().toString()) : Layer {
    /**
     * markers reads the source on each access instead of keeping its own list.
     */
    val source = overlaySource

    /** How opaque the markers are drawn, 0 to 1. */
    var opacity = 1.0

    /** The markers drawn. */
    val markers get() = source.markers

    /** Markers need no loading. */
    override fun activate() = Unit

    /** Markers need no loading. */
    override fun deactivate() = Unit
}
