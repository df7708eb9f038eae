package com.weather.pangea.visual

/** The point of a visual, or the corner of the map, that something is pinned to. */
enum class Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
