package com.weather.mapsdk.styler

import android.content.Context
import androidx.annotation.DrawableRes
import com.weather.mapsdk.utils.loadBitmapFrom
import com.weather.pangea.data.Feature
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions
import com.weather.pangea.visual.add

/**
 * Styles the features of one feature layer type in its ARGB [color]: points with the drawable
 * [image], registered in the viewport under its resource name, lines with a stroke, areas with a
 * light fill and a stroke.
 */
internal abstract class TWCMapSDKDefaultStyler(
    context: Context,
    viewport: MapboxViewport,
    @DrawableRes image: Int,
    private val color: Int,
) : FeatureStyler {
    /**
     * The resource entry name, such as "twc_earthquake", is the key that init registers and that
     * point styles refer to.
     */
    private val imageName = context.resources.getResourceEntryName(image)

    init {
        // A drawable that cannot be decoded as a bitmap registers nothing under the name.
        loadBitmapFrom(context, image)?.let { viewport.images.add(imageName, it) }
    }

    /**
     * Only "Point" gets the image. Every other geometry type is styled as a shape.
     */
    override fun style(feature: Feature): Any =
        if (feature.geometryType == "Point") {
            ImageStyle(ImageStyleOptions().withSource(imageName))
        } else {
            ShapeStyle(
                FillStyle(FillStyleOptions().withColor(color).withOpacity(if (feature.geometryType == "Polygon") 0.3 else 0.0)),
                StrokeStyle(StrokeStyleOptions().withColor(color).withOpacity(1.0).withWidth(2.0)),
            )
        }
}
