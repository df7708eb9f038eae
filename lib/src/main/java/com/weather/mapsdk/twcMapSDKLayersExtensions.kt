package com.weather.mapsdk

import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.pangea.core.Point
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.layer.overlay.OverlayLayer
import kotlin.math.hypot

/** Finding what lies under a tap on the map. */
internal object twcMapSDKLayersExtensions {
    /** How near (in map pixels) a point or line must be to the tap to count as hit. */
    private const val TAP_TOLERANCE = 10.0

    /**
     * Collects what lies at the screen [point], topmost layer first, into [features], alerts
     * first: the features of tappable feature layers (points and lines within a few pixels, areas
     * containing the point), and alerts as [TWCMapSDKAlertFeature]s, their layers going into
     * [resolved]; and local radar icons as features with `feature_type`
     * "LocalRadarLayer" and the `site_id`, their layers going into [resolved] too.
     */
    fun handleTapEventCoroutine(
        resolved: MutableSet<TWCMapSDKLayer>,
        features: ArrayList<TWCMapSDKFeature>,
        view: TWCMapView,
        point: Point,
    ) {
        val viewport = view.mapboxViewport
        val geoPoint = viewport.screenToGeo(point)
        // Distances are measured in Mercator pixels at the current zoom, so the 10-pixel tolerance
        // holds at every zoom.
        val tapped = MercatorProjection.convertToPixel(geoPoint, viewport.zoomLevel)
        fun isNear(p: GeoPoint) = MercatorProjection.convertToPixel(p, viewport.zoomLevel)
            .let { hypot(it.x - tapped.x, it.y - tapped.y) <= TAP_TOLERANCE }
        // Only vertices are tested for points and lines. A tap midway along a long segment, away
        // from both ends, misses.
        fun isHit(f: Feature) = if (f.geometryType == "Polygon") contains(f.geometry, geoPoint) else f.geometry.any(::isNear)

        val found = arrayListOf<TWCMapSDKFeature>()
        // Reversed so the topmost layer is checked first.
        for (layer in viewport.layers.reversed()) {
            if (layer is FeatureLayer && view.isValidType(layer.id)) {
                // A layer with no hits adds nothing, not even to resolved.
                val hits = layer.features.filter(::isHit).ifEmpty { continue }
                // Layer ids end in "_<type>". For "a_b_Alerts Layer" the type is "Alerts Layer"
                // and the alert layer gets "b".
                val type = layer.id.substringAfterLast("_")
                if (type == "Alerts Layer") {
                    resolved += TWCMapSDKAlertLayer(view.context, layer.id.substringAfter("_").substringBeforeLast("_"))
                    hits.mapTo(found) {
                        val countryCode = view.getCountryCode(it.properties["countryCode"]?.toString())
                        // The map's plus replaces the raw countryCode with the one
                        // view.getCountryCode returns.
                        TWCMapSDKAlertFeature(it.properties + ("countryCode" to countryCode))
                    }
                } else {
                    // The suffix must be a TWCMapSDKFeatureLayerType constant name, or valueOf
                    // throws.
                    resolved += TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.valueOf(type))
                    hits.mapTo(found) { TWCMapSDKFeature(it.properties) }
                }
            } else if (layer is OverlayLayer) {
                for (marker in layer.markers) {
                    // Markers without a feature are skipped.
                    val properties = marker.feature?.properties ?: continue
                    if (!view.isLocalRadar(properties) || !isNear(marker.geoPoint)) continue
                    // The cast throws unless the "LocalRadarLayer" property holds a
                    // LocalRadarData.
                    val siteId = (properties["LocalRadarLayer"] as LocalRadarData).siteId
                    resolved += TWCMapSDKLocalRadarLayer(view.context, listOf(siteId), false)
                    found += TWCMapSDKFeature(mapOf("feature_type" to "LocalRadarLayer", "site_id" to siteId))
                }
            }
        }
        features.addAll(view.makeAlertsInTop(found))
    }

    /** Whether [p] lies inside the ring [ring] (even-odd rule). */
    private fun contains(ring: List<GeoPoint>, p: GeoPoint): Boolean {
        var inside = false
        // j starts at the last vertex, so the first edge closes the ring. An empty ring gives
        // false.
        var j = ring.lastIndex
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            // The first test means a and b have different latitudes, so the division never divides
            // by zero. The ray runs east in plain degrees.
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude) &&
                p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) inside = !inside
            j = i
        }
        return inside
    }
}
