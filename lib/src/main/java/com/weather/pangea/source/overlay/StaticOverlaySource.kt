package com.weather.pangea.source.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.source.Source
import java.util.UUID

/** A source of markers the caller sets; always ready, it loads nothing. */
class StaticOverlaySource(override val id: String = UUID.randomUUID().toString()) : Source {
    /**
     * This fires after every change, even when the new set equals the old one.
     */
    private val changedSource = createEventSource<Unit>()

    /** The markers to draw. */
    var markers: Set<ImageMarker> = emptySet()
        private set

    override val changed: EventSource<Unit> get() = changedSource
    /**
     * It is never triggered here, because the source is ready from the start.
     */
    override val ready: EventSource<Unit> = createEventSource()
    override val isReady get() = true

    /** Adds [marker]. */
    fun add(marker: ImageMarker) = change(markers + marker)

    /** Replaces the markers with [markers]. */
    fun change(markers: Set<ImageMarker>) {
        this.markers = markers
        changedSource.trigger(Unit)
    }

    /** Nothing to load. */
    override fun activate() = Unit

    /** Nothing to stop. */
    override fun deactivate() = Unit
}
