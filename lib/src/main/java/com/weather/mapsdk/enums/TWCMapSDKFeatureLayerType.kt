package com.weather.mapsdk.enums

import com.weather.pangea.geography.GeoPoint

/**
 * Feature layer types, each with the data product it shows.
 *
 * @property productKey the feature product requested from the data host
 */
enum class TWCMapSDKFeatureLayerType(val productKey: String) {
    Earthquakes("earthquakes"),
    TemperaturePlots("temperature-plots"),
    /**
     * geoPoint is a var on an enum entry, so one value is shared by every Lightning layer in the
     * process.
     */
    Lightning("lightning"),
    StormCells("storm-cells"),
    TestStormCells("test-storm-cells"),
    TropicalTracks("tropical-tracks"),
    TestTropicalTracks("test-tropical-tracks");

    /**
     * Centre of the area a Lightning layer shows (strikes within 100 miles). It is not a valid
     * location until the caller sets it, so a Lightning layer is refused before that.
     */
    var geoPoint: GeoPoint = GeoPoint(Double.NaN, Double.NaN)
}
