package com.weather.pangea.core

/** A width and height in pixels. */
data class Size(val width: Double, val height: Double)

/** A map tile at column [x], row [y] of zoom level [z], drawn [size] pixels large. */
open class Tile(val x: Int, val y: Int, val z: Int, val size: Size) {
    /**
     * Size holds only vals, so every tile can share this one instance.
     */
    companion object {
        /** The size of a 512-pixel square tile. */
        val SIZE_512 = Size(512.0, 512.0)
    }
}
