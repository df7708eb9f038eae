/*
 * Builds one Pangea feature layer for a TWCMapSDKFeatureLayerType, fed by a SunFeatureSource and
 * drawn by a styler chosen per type. initStyler sets that styler, and setupLayer passes whatever
 * mapStyler holds at that moment, null included. setupLayer records the built layer in
 * pangeaLayers, where resetLightningLocation later swaps its distance filter.
 */
package com.weather.mapsdk.layers

import android.content.Context

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.filter.TWCMapSDKFeatureFilter
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.styler.TWCMapSDKDefaultStyler
import com.weather.mapsdk.styler.TWCMapSDKEarthquakeStyler
import com.weather.mapsdk.styler.TWCMapSDKLightningStyler
import com.weather.mapsdk.styler.TWCMapSDKStormCellsStyler
import com.weather.mapsdk.styler.TWCMapSDKTempPlotsStyler
import com.weather.mapsdk.styler.TWCMapSDKTropicalTracksStyler
import com.weather.mapsdk.utils.LocationHelper
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.toMiles
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.feature.FeatureLayerOptions
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.source.feature.SunFeatureSourceOptions

class TWCMapSDKFeatureLayer(val type: TWCMapSDKFeatureLayerType) : TWCMapSDKLayer() {
    /**
     * Set only by initStyler and null until it runs.
     */
    private var mapStyler: TWCMapSDKDefaultStyler? = null

    /**
     * Covers every layer type: the Test variants reuse the storm-cell and tropical-track stylers,
     * and the tropical one also gets a true flag.
     */
    internal fun initStyler(context: Context, mapboxViewport: MapboxViewport) {
        mapStyler = when(type) {
            TWCMapSDKFeatureLayerType.Earthquakes -> TWCMapSDKEarthquakeStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TemperaturePlots -> TWCMapSDKTempPlotsStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.Lightning ->  TWCMapSDKLightningStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.StormCells ->  TWCMapSDKStormCellsStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TestStormCells ->  TWCMapSDKStormCellsStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TropicalTracks ->  TWCMapSDKTropicalTracksStyler(context, mapboxViewport)
            TWCMapSDKFeatureLayerType.TestTropicalTracks ->  TWCMapSDKTropicalTracksStyler(context, mapboxViewport, true)
        }
    }

    override fun setupLayer(): List<Layer> {
        // Throws TWCMapException before any source is built if the SDK is not authenticated or
        // MapOptions has no sunApiKey.
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }
        val sunApiKey = (TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions).sunApiKey ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        // Keeps at most the first item the filter receives, and marks data as never expiring.
        val sunFeatureSourceOptions =
            SunFeatureSourceOptions()
                .withFilter{it.take(1)}
                .withValidity(Validity.INFINITE)
        val featureSource = SunFeatureSource(type.productKey, sunApiKey, TWCMapSDK.httpClient, sunFeatureSourceOptions)
        val featureLayerOptions = FeatureLayerOptions()
            .withIsAnimate(false)
            .withId(getFeatureLayerId(type))
            .withFeatureStyler(mapStyler)
        // Only lightning gets a distance filter: a 100-mile circle around the type's own geoPoint,
        // kept until resetLightningLocation replaces it.
        if (type == TWCMapSDKFeatureLayerType.Lightning) {
            val geoCircle = GeoCircle(type.geoPoint, 100.0.toMiles())
            featureLayerOptions.withFeatureFilterer(TWCMapSDKFeatureFilter(geoCircle))
        }
        val layers = mutableListOf<Layer>()
        val featureLayer = FeatureLayer(featureSource, featureLayerOptions)
        // Image overlap is on for every type except both tropical-track variants.
        featureLayer.imageOverlapEnabled = type != TWCMapSDKFeatureLayerType.TropicalTracks && type != TWCMapSDKFeatureLayerType.TestTropicalTracks
        layers.add(featureLayer)
        // Appends, so calling setupLayer twice leaves two layers here for resetLightningLocation
        // to update.
        pangeaLayers.addAll(layers)

        return layers
    }

    /**
     * Coordinates failing LocationHelper.isValidLatLong are ignored without error.
     */
    fun resetLightningLocation(latitude: Double, longitude: Double){
        if(LocationHelper.isValidLatLong(latitude, longitude)){
            for (layer in pangeaLayers) {
                if (layer is FeatureLayer) {
                    // Passed as longitude then latitude, the reverse of this method's parameter
                    // order.
                    layer.featureFilterer = TWCMapSDKFeatureFilter(GeoCircle(GeoPoint(longitude, latitude), 100.0.toMiles()))
                }
            }
        }
    }

    override fun clear() = Unit

    companion object {
        /**
         * Get the layer ID as used in when creating the FeatureLayer.
         *
         * @param layerType the feature layer type.
         * @return layer id.
         */
        internal fun getFeatureLayerId(layerType: TWCMapSDKFeatureLayerType): String {
            // For productKey P and type Lightning this gives feature_P_Lightning, so types sharing
            // a product key still get distinct ids.
            return "feature_" + layerType.productKey + "_" + layerType.name
        }
    }
}
