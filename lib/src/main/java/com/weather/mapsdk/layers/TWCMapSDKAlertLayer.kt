/*
 * Builds the single engine layer of an alert product when the layer is set up. It reads the data
 * key from the provisioned MapOptions, parses the alert styles from XML, and wraps a feature
 * source for productKey in a non-animated FeatureLayer. The styler picks a style for each feature
 * at draw time from the parsed list, so the XML is read once per setupLayer call and kept in the
 * closure. The built layer is appended to the base class's pangeaLayers, and that same list is
 * returned.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.content.res.XmlResourceParser
import android.graphics.Color
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.xml.AlertStyle
import com.weather.pangea.data.Validity
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions
import org.xmlpull.v1.XmlPullParser

/**
 * Shows the weather alerts of the feature product [productKey] at their latest time. Each alert area
 * is drawn in the style (res/xml/alert_styles) of its `phenomena` and `significance` properties, or
 * in [AlertStyle.default] when none matches.
 */
class TWCMapSDKAlertLayer(private val context: Context, val productKey: String) : TWCMapSDKLayer() {

    override fun setupLayer(): List<Layer> {
        // Requires provisioning to have stored MapOptions; a null data key raises TWCMapException
        // before any resource or source is created.
        val sunApiKey = (TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions).sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")
        val styles = context.resources.getXml(R.xml.alert_styles).use(::readAlertStyles)
        // The source filter keeps a single entry (take(1)), and its data is given infinite
        // validity.
        val source = SunFeatureSource(
            productKey, sunApiKey, TWCMapSDK.httpClient,
            SunFeatureSourceOptions().withFilter { it.take(1) }.withValidity(Validity.INFINITE),
        )
        val options = FeatureLayerOptions()
            .withIsAnimate(false)
            .withId("alerts_${productKey}_Alerts Layer")
            .withFeatureStyler { feature ->
                val p = feature.properties
                (styles.firstOrNull { it.phenomena == p["phenomena"] && it.significance == p["significance"] } ?: AlertStyle.default)
                    .toShapeStyle()
            }
        pangeaLayers.add(FeatureLayer(source, options))
        return pangeaLayers
    }

    override fun clear() = Unit

    private fun readAlertStyles(parser: XmlResourceParser): List<AlertStyle> = buildList {
        fun attr(name: String) = parser.getAttributeValue(null, name)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Every other event or element is skipped, so elements wrapping the alertStyle entries
            // need no handling.
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "alertStyle") continue
            add(
                AlertStyle(
                    fillEnabled = attr("fillEnabled").toBoolean(),
                    fillColor = attr("fillColor"),
                    fillOpacity = attr("fillOpacity").toDouble(),
                    strokeEnabled = attr("strokeEnabled").toBoolean(),
                    strokeColor = attr("strokeColor"),
                    strokeOpacity = attr("strokeOpacity").toDouble(),
                    strokeThickness = attr("strokeThickness").toDouble(),
                    priority = attr("priority").toDouble(),
                    category = TWCMapSDKAlertLayerType.valueOf(attr("category")),
                    significance = attr("significance"),
                    countryCode = attr("countryCode"),
                    phenomena = attr("phenomena"),
                    sortKey = attr("sortKey").toDouble(),
                    nameEn = attr("nameEn"),
                    nameEs = attr("nameEs"),
                ),
            )
        }
    }

    /**
     * A disabled fill or stroke still gets its colour but with opacity 0.0, e.g. fillEnabled false
     * with fillOpacity 0.4 draws no fill; Color.parseColor throws on a colour string it cannot
     * read.
     */
    private fun AlertStyle.toShapeStyle() = ShapeStyle(
        FillStyle(FillStyleOptions().withColor(Color.parseColor(fillColor)).withOpacity(if (fillEnabled) fillOpacity else 0.0)),
        StrokeStyle(
            StrokeStyleOptions().withColor(Color.parseColor(strokeColor))
                .withOpacity(if (strokeEnabled) strokeOpacity else 0.0).withWidth(strokeThickness),
        ),
    )
}
