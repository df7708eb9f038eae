package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Color
import com.weather.mapsdk.R
import com.weather.pangea.mapbox.MapboxViewport

/** Styles earthquakes in red. */
internal class TWCMapSDKEarthquakeStyler(context: Context, viewport: MapboxViewport) :
    TWCMapSDKDefaultStyler(context, viewport, R.drawable.twc_earthquake, Color.RED)

/** Styles temperature plots in green. */
internal class TWCMapSDKTempPlotsStyler(context: Context, viewport: MapboxViewport) :
    TWCMapSDKDefaultStyler(context, viewport, R.drawable.twc_temperature_plot, Color.GREEN)

/** Styles lightning strikes in yellow. */
internal class TWCMapSDKLightningStyler(context: Context, viewport: MapboxViewport) :
    TWCMapSDKDefaultStyler(context, viewport, R.drawable.twc_lightning, Color.YELLOW)

/** Styles storm cells and their tracks in magenta. */
internal class TWCMapSDKStormCellsStyler(context: Context, viewport: MapboxViewport) :
    TWCMapSDKDefaultStyler(context, viewport, R.drawable.twc_storm_cell, Color.MAGENTA)

/** Styles tropical storm positions, tracks and cones in blue, or in cyan for [isTest] data. */
internal class TWCMapSDKTropicalTracksStyler(context: Context, viewport: MapboxViewport, isTest: Boolean = false) :
    TWCMapSDKDefaultStyler(
        context, viewport,
        if (isTest) R.drawable.twc_test_tropical_track else R.drawable.twc_tropical_track,
        if (isTest) Color.CYAN else Color.BLUE,
    )
