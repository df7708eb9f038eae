package com.weather.pangea.overlay

import com.weather.pangea.visual.ImageStyle

/** Options of an overlay: its [style]; `withStyle` gives a copy with it set. */
data class OverlayOptions(val style: ImageStyle? = null) {
    /**
     * Returns a new options object. The receiver keeps its previous style.
     */
    fun withStyle(style: ImageStyle) = copy(style = style)
}
