package com.weather.pangea.visual

/** How an image is drawn: the registered image [source], its [anchor], [scale], [rotation] in degrees and [opacity]; each `with` gives a copy with that value set. */
data class ImageStyleOptions(
    val source: String? = null,
    val anchor: Anchor? = null,
    val scale: Double? = null,
    val rotation: Double? = null,
    val opacity: Double? = null,
) {
    /**
     * Each `with` returns a new copy and leaves the receiver unchanged, so calls can be chained.
     * Values not set stay null.
     */
    fun withSource(source: String) = copy(source = source)
    fun withAnchor(anchor: Anchor) = copy(anchor = anchor)
    fun withScale(scale: Double) = copy(scale = scale)
    fun withRotation(rotation: Double) = copy(rotation = rotation)
    fun withOpacity(opacity: Double) = copy(opacity = opacity)
}

/** The style of an image visual. */
class ImageStyle(val options: ImageStyleOptions) {
    /** The rotation in degrees, if set. */
    val rotation: Double? get() = options.rotation
}
