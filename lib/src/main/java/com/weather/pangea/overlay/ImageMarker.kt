package com.weather.pangea.overlay

import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ImageStyle

/** An image pinned at [geoPoint], drawn with its [style]. */
class ImageMarker(val geoPoint: GeoPoint, options: OverlayOptions) {
    /** The feature the marker stands for, if any. */
    var feature: Feature? = null
    /** How the image is drawn. */
    var style: ImageStyle? = options.style
}
