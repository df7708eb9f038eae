package com.weather.pangea.map

import com.weather.pangea.time.Animator

/** Options a [MapView] and its viewport are built with. */
class MapViewportOptions {
    /** The animator the viewport hands out to its layers. */
    lateinit var animator: Animator
}
