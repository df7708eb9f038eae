package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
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
 * Styles the features of one feature layer type in its ARGB [color]: points with a plain dot image
 * registered in the viewport under [imageName], lines with a stroke, areas with a light fill and a
 * stroke.
 */
internal abstract class TWCMapSDKDefaultStyler(
    context: Context,
    viewport: MapboxViewport,
    private val imageName: String,
    private val color: Int,
) : FeatureStyler {
    init {
        val size = (16 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        viewport.images.add(imageName, dot)
    }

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
