/*
 * Holds how one alert kind is drawn (fill and outline color, opacity and stroke thickness), plus
 * the fields that classify and order it and its English and Spanish names. The companion supplies
 * a fallback instance.
 */
package com.weather.mapsdk.utils.xml

import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType

internal data class AlertStyle(
    val fillEnabled: Boolean,
    val fillColor: String,
    val fillOpacity: Double,
    val strokeEnabled: Boolean,
    val strokeColor: String,
    val strokeOpacity: Double,
    val strokeThickness: Double,
    val priority: Double,
    val category: TWCMapSDKAlertLayerType,
    val significance: String,
    val countryCode: String,
    val phenomena: String,
    val sortKey: Double,
    val nameEn: String,
    val nameEs: String
) {
    companion object {
        /**
         * Fallback style: magenta fill at 0.7 opacity with a fully opaque gray 0.8 outline, and
         * empty phenomena and names.
         */
        val default = AlertStyle(
            fillEnabled = true,
            fillColor = "#FF00FF",
            fillOpacity = 0.7,
            strokeEnabled = true,
            strokeColor = "#808080",
            strokeOpacity = 1.0,
            strokeThickness = 0.8,
            priority = 0.0,
            category = TWCMapSDKAlertLayerType.Tropical,
            significance = "W",
            countryCode = "US",
            phenomena = "",
            sortKey = 0.0,
            nameEn = "",
            nameEs = ""
        )
    }
}
