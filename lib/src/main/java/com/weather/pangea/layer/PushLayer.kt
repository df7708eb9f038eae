package com.weather.pangea.layer

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.Severity
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeChangedEvent
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A [Layer] that, while active and attached, fetches its data through [PushLayerSupport] when the viewport's
 * camera, its animator's time or [source] changes, and loads the next frame ahead when the frame is changing.
 */
abstract class PushLayer internal constructor(private val source: Source) : Layer, PushLayerDelegate {
    /**
     * The Main dispatcher runs prefetch jobs on the main thread with the subscriptions that start
     * them. SupervisorJob keeps a failed job from cancelling the scope. Non-null failure ids are
     * only logged.
     */
    private val support = PushLayerSupport(this, CoroutineScope(SupervisorJob() + Dispatchers.Main)) { failureId ->
        if (failureId != null) Logger.withLayerContext(Severity.Debug, tag) { +"$id: fetch $failureId had failed tiles" }
    }
    private val subscriptions = mutableListOf<Disposable>()
    private var isActive = false

    /** The viewport the layer is attached to. */
    internal var viewport: MapViewport? = null
        private set

    /** Whether data is still loading. */
    var isLoading = false
        private set

    override val tag: String get() = javaClass.simpleName
    /**
     * Push layers do not preload by default, so doUpdate takes the display path.
     */
    override val preloadTime: Instant? get() = null
    override val isPreloading get() = false
    /**
     * Holds the last frameChanging time and is kept across deactivation.
     */
    final override var prefetchTime: Instant? = null
        private set

    override fun onAttached(viewport: MapViewport?) {
        this.viewport = viewport
        bind()
    }

    override fun activate() {
        isActive = true
        bind()
    }

    override fun deactivate() {
        isActive = false
        bind()
    }

    /**
     * Disposes and rebuilds every subscription on each attach or activity change, so repeated
     * calls never subscribe twice. When inactive or detached, fetches are dropped and a
     * still-attached layer is cleared.
     */
    private fun bind() {
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        val viewport = viewport
        if (!isActive || viewport == null) {
            support.deactivate()
            viewport?.let { render(null, it) }
            return
        }
        subscriptions += viewport.cameraChanged.subscribe { update() }
        subscriptions += viewport.animator.timeChanged.subscribe { if (followsTime(it)) update() }
        subscriptions += viewport.animator.frameChanging.subscribe {
            // Set before prefetch, which reads prefetchTime to decide what to load.
            prefetchTime = it.time
            support.prefetch(viewport)
        }
        subscriptions += source.changed.subscribe { update() }
        // Fetches at once instead of waiting for the first event.
        update()
    }

    /** Fetches anew for the current viewport, time and source data. */
    internal fun update() {
        // Also called directly, for example when RasterLayer's timeRange changes, so it checks
        // activity and attachment itself.
        if (isActive) viewport?.let { support.doUpdate(it) }
    }

    /** Whether the layer fetches anew on the animator's time change [event]. */
    internal abstract fun followsTime(event: TimeChangedEvent): Boolean

    override fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    override fun describeProgress(progress: FetchProgress) = progress.toString()

    /** Partial results are drawn too, so tiles show as they arrive. */
    override fun shouldRender(progress: FetchProgress) = true
}
