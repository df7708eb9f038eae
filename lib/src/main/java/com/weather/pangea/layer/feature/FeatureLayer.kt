package com.weather.pangea.layer.feature

import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.data.Feature
import com.weather.pangea.layer.PushLayer
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.SunFeatureSource
import com.weather.pangea.time.TimeChangedEvent
import com.weather.pangea.time.currentTime
import kotlin.time.Instant

/** Draws the features of [source] in the visible area that its [featureFilterer] lets through, styled by its styler. */
class FeatureLayer(val source: SunFeatureSource, options: FeatureLayerOptions) : PushLayer(source) {
    private val isAnimate = options.isAnimate
    private val featureStyler = options.featureStyler
    /**
     * The unfiltered result of the last render, kept so a new filterer applies without fetching
     * again.
     */
    private var fetched = emptyList<Feature>()

    override val id = options.id

    /** Whether the renderer may draw features' images over each other. */
    var imageOverlapEnabled = true

    /** Picks the features kept from those fetched (all when null); setting it applies it at once. */
    var featureFilterer by PropertyDelegates.onChanged(options.featureFilterer) { keep() }

    /** The features drawn: those of the last fetch that the filterer kept. */
    var features = emptyList<Feature>()
        private set

    /** The style of each feature drawn that the styler gave one. */
    var styles = emptyMap<Feature, Any>()
        private set

    /**
     * Animated layers take the animator's time, which is null while detached and so clears the
     * layer; the others use currentTime.
     */
    override val displayTime get() = if (isAnimate) viewport?.animator?.time else currentTime

    /**
     * Only animated layers fetch anew on the animator's time changes.
     */
    override fun followsTime(event: TimeChangedEvent) = isAnimate

    override fun fetch(viewport: MapViewport, zoom: Int, time: Instant, token: Any?, callback: (FetchProgress) -> Unit) =
        source.fetch(viewport.bounds, zoom, time, FeatureFetchOptions(token = token), callback)

    override fun preload(viewport: MapViewport, zoom: Int, time: Instant, token: Any?, callback: ((FetchProgress) -> Unit)?) =
        source.fetch(viewport.bounds, zoom, time, FeatureFetchOptions(preload = true, token = token)) { callback?.invoke(it) }

    override fun render(result: Any?, viewport: MapViewport) {
        // Anything but a Set, null included, means no features; elements that are not Features are
        // dropped.
        fetched = (result as? Set<*>)?.filterIsInstance<Feature>().orEmpty()
        keep()
    }

    private fun keep() {
        features = featureFilterer?.filter(fetched) ?: fetched
        // Features the styler returns null for stay in features but get no entry in styles.
        styles = featureStyler?.let { styler -> features.mapNotNull { f -> styler.style(f)?.let { f to it } }.toMap() }.orEmpty()
    }
}
