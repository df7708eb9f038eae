package com.weather.pangea.layer.raster

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.data.DataTile
import com.weather.pangea.layer.PushLayer
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.TimeChangedEvent
import com.weather.pangea.time.TimeSpan
import java.util.UUID
import kotlin.time.Instant

/** Draws the tiles of [source] for the visible area at the animator's time, while that time is in [timeRange]. */
class RasterLayer(
    val source: SunRasterSource,
    /** Whether the layer follows the animator's time when it only slides forward with the clock. */
    var slidingEnabled: Boolean = true,
    override val id: String = UUID.randomUUID().toString(),
    /** How opaque the tiles are drawn, 0 to 1. */
    var opacity: Double = 1.0
) : PushLayer(source) {
    /** The animator times the layer shows data for; outside it the layer is empty. */
    var timeRange by PropertyDelegates.onChanged(ComparableRange(Instant.DISTANT_PAST, Instant.DISTANT_FUTURE)) { update() }

    /** The tiles drawn: those of the last fetch. */
    var tiles = emptyList<DataTile>()
        private set

    /**
     * The start is inclusive and the end exclusive; outside the range displayTime is null and the
     * tiles are cleared. The default range admits every time.
     */
    override val displayTime
        get() = viewport?.animator?.time?.takeIf { it >= timeRange.start && it < timeRange.endExclusive }

    /**
     * A time change with zero slide always fetches; sliding changes fetch only when
     * slidingEnabled.
     */
    override fun followsTime(event: TimeChangedEvent) = slidingEnabled || event.slide == TimeSpan.ZERO

    /**
     * The boolean is false here and true in preload, the only difference between the two calls.
     */
    override fun fetch(viewport: MapViewport, zoom: Int, time: Instant, token: Any?, callback: (FetchProgress) -> Unit) =
        source.fetch(viewport.bounds, zoom, time, token, false, callback)

    override fun preload(viewport: MapViewport, zoom: Int, time: Instant, token: Any?, callback: ((FetchProgress) -> Unit)?) =
        source.fetch(viewport.bounds, zoom, time, token, true) { callback?.invoke(it) }

    override fun render(result: Any?, viewport: MapViewport) {
        // Anything but a List, null included, leaves no tiles; elements that are not DataTiles are
        // dropped.
        tiles = (result as? List<*>)?.filterIsInstance<DataTile>().orEmpty()
    }
}
