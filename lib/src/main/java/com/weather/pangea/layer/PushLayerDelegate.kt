package com.weather.pangea.layer

import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import kotlin.time.Instant

/** A layer whose data [PushLayerSupport] fetches for the viewport and pushes back to [render]. */
interface PushLayerDelegate {
    /**
     * Prefixes every log message PushLayerSupport writes for the layer. In PushLayer, one property
     * serves both this and Layer.id, so the key the viewport keeps and the name in the log always
     * match.
     */
    val id: String

    /** The log tag of the layer. */
    val tag: String

    /** The time to fetch and show, or null when nothing is to be shown. */
    val displayTime: Instant?

    /** The time to load ahead while [isPreloading], or null. */
    val preloadTime: Instant?

    /** The time of the next frame to load ahead, or null. */
    val prefetchTime: Instant?

    /** Whether the layer loads ahead instead of showing data. */
    val isPreloading: Boolean

    /** Starts fetching the data at [time]; null when [token] already names this fetch. */
    fun fetch(viewport: MapViewport, zoom: Int, time: Instant, token: Any?, callback: (FetchProgress) -> Unit): FetchProgress?

    /** Starts loading the data at [time] without showing it; null when [token] already names this load. */
    fun preload(
        viewport: MapViewport,
        zoom: Int,
        time: Instant,
        token: Any?,
        callback: ((FetchProgress) -> Unit)? = null
    ): FetchProgress?

    /** A short text of [progress] for the log. */
    fun describeProgress(progress: FetchProgress): String

    /** Shows whether data is still loading. */
    fun setLoading(loading: Boolean)

    /** Keeps [result] (null: nothing) as what the layer draws. */
    fun render(result: Any?, viewport: MapViewport)

    /** Whether the result of [progress] is to be drawn now. */
    fun shouldRender(progress: FetchProgress): Boolean
}
