package com.weather.pangea.source.feature.internal

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import kotlin.time.Instant

/** Lists the tiles of [GeoBounds] at a zoom (within a zoom range, at a size, in a scheme), made by the tile factory. */
typealias TileProvider = (
    bounds: GeoBounds,
    zoom: Int,
    zoomRange: IntRange,
    size: Size,
    scheme: TileScheme,
    tileFactory: (x: Int, y: Int, z: Int, size: Size) -> DataTile
) -> Iterable<DataTile>

/** The identity of a feature fetch: same token, same result. */
internal data class RequestToken(
    val dataTiles: List<DataTile>,
    val responseTime: DataTime?,
    val iteration: Int,
    val dedupe: Boolean,
    val blend: Boolean,
    val preload: Boolean
)

/** A cached ancestor [placeholder] shown for [desiredTile]; finer placeholders sort higher. */
internal class Placeholder(
    val desiredTile: DataTile,
    private val placeholder: DataTile,
    private val time: Instant?,
    private val validityOverride: Validity?
) : Comparable<Placeholder> {
    /** The placeholder's features that are valid at the time. */
    val features: Iterable<Feature>
        get() = placeholder.data.orEmpty().asSequence().validateFeatures(time, validityOverride).asIterable()

    // Only the placeholder's zoom is compared, so a deeper zoom sorts higher. Two placeholders at
    // the same zoom compare as equal even when they stand in for different tiles.
    override fun compareTo(other: Placeholder) = placeholder.z.compareTo(other.placeholder.z)
}

/** The features valid at [time] (all when null), judged by [validityOverride] or each feature's own validity. */
internal fun Sequence<Feature>.validateFeatures(time: Instant?, validityOverride: Validity?) =
    if (time == null) this else filter { feature ->
        (feature.time as? DataTimeInstant)?.let { it.isValidAt(time, validityOverride ?: it.validity) } ?: true
    }

/** Adds [feature] unless an equal one (same id and time) is already held. */
internal fun MutableMap<Any, Feature>.add(feature: Feature) {
    // The feature itself is the key. The first copy stored wins, and a later equal feature never
    // replaces it.
    putIfAbsent(feature, feature)
}
