package com.weather.pangea.visual

/** How an area is filled: ARGB [color] and [opacity]; each `with` gives a copy with that value set. */
data class FillStyleOptions(val color: Int? = null, val opacity: Double? = null) {
    /**
     * Returns a copy and leaves the receiver unchanged, so color and opacity can be chained.
     */
    fun withColor(color: Int) = copy(color = color)
    fun withOpacity(opacity: Double) = copy(opacity = opacity)
}

/** The fill of a shape. */
class FillStyle(val options: FillStyleOptions)

/** How an outline is drawn: ARGB [color], [opacity] and [width] in pixels; each `with` gives a copy with that value set. */
data class StrokeStyleOptions(val color: Int? = null, val opacity: Double? = null, val width: Double? = null) {
    /**
     * Returns a copy and leaves the receiver unchanged. A width not set stays null.
     */
    fun withColor(color: Int) = copy(color = color)
    fun withOpacity(opacity: Double) = copy(opacity = opacity)
    fun withWidth(width: Double) = copy(width = width)
}

/** The outline of a shape. */
class StrokeStyle(val options: StrokeStyleOptions)

/** The style of a shape: its [fill] and its [stroke]. */
class ShapeStyle(val fill: FillStyle, val stroke: StrokeStyle)
