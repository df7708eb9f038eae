package com.weather.pangea.data

import com.weather.pangea.geography.GeoPoint
import kotlin.time.Instant

/**
 * A shape with properties. [geometryType] is the GeoJSON type ("Point", "LineString", "Polygon", ...) and
 * [geometry] its vertices in order (a polygon's outer ring). Features are equal when [id] and [time] are.
 */
open class Feature(
    val id: Any,
    val geometryType: String,
    val geometry: List<GeoPoint>,
    val properties: Map<String, Any?>,
    val time: DataTime? = null,
    val expires: Instant? = null
) {
    /**
     * Geometry and properties are ignored, so features with the same id and time count as one.
     */
    override fun equals(other: Any?) = other is Feature && other.id == id && other.time == time

    /**
     * A null time hashes to 0, which keeps this consistent with equals.
     */
    override fun hashCode() = 31 * id.hashCode() + time.hashCode()
}

/** A point feature at [geoPoint]; the point is its id. */
class PointFeature(val geoPoint: GeoPoint, properties: Map<String, Any?>) :
    Feature(geoPoint, "Point", listOf(geoPoint), properties)

/** What a feature loader may set while building a feature. */
class FeatureOptions {
    var expires: Instant? = null
    var time: DataTime? = null
    var weight: Double = 0.0
    var levelOfDetail: Double = 0.0
}
