package com.weather.mapsdk.enums

import com.weather.pangea.visual.Anchor

/** Screen corner at which the attribution and the logo are placed. */
enum class CustomAttributionAnchor {
    /**
     * Entry names must match the Anchor constants exactly, because toPangea looks them up by name
     * with valueOf.
     */
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /** The renderer's anchor for this corner. */
    fun toPangea(): Anchor = Anchor.valueOf(name)
}
