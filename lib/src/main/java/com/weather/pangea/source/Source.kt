package com.weather.pangea.source

import com.google.gson.JsonParser
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Severity
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeSequence
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpSuccess
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Where layers get their data from; the map keeps it under [id] and activates it with its layer. */
interface Source {
    val id: String

    /** Fires when the data the source offers (e.g. its times) changed. */
    val changed: EventSource<Unit>

    /** Fires when the source becomes ready to serve data. */
    val ready: EventSource<Unit>

    /** Whether the source can serve data. */
    val isReady: Boolean

    /** Starts loading what the source needs (e.g. its times). */
    fun activate()

    /** Stops any loading in progress. */
    fun deactivate()
}

/** The data server's base address: system property `pangea.data.url`, by default https://api.weather.com. */
internal val dataUrl: String get() = System.getProperty("pangea.data.url", "https://api.weather.com")

/**
 * A [Source] whose times are those [seriesUrl] lists for [product]:
 * `{"seriesInfo":{"<product>":{"series":[{"ts":<epoch seconds>},...]}}}`, newest first.
 */
abstract class SeriesSource internal constructor(
    private val httpClient: HttpClient,
    private val seriesUrl: String,
    private val product: String,
    final override val validity: Validity?,
    filter: ((List<DataTime>) -> List<DataTime>)?
) : Source, Temporal {
    // The loading coroutine updates the state below on the main thread. SupervisorJob keeps one
    // failed child from cancelling the others.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val changedSource = createEventSource<Unit>()
    private val readySource = createEventSource<Unit>()
    private var listed = emptyList<DataTime>()
    private var current: TimeSequence? = null
    private var loading: Job? = null

    final override val changed: EventSource<Unit> get() = changedSource
    final override val ready: EventSource<Unit> get() = readySource
    final override var isReady = false
        private set
    final override var sequences = emptyList<TimeSequence>()
        private set
    final override val currentSequence get() = current

    /** Picks the times to offer from those the server lists (newest first); null offers all. Setting it re-applies it. */
    var filter by PropertyDelegates.onChanged(filter) { if (isReady) offer() }

    /** Makes [sequence] the current one; fires [changed] when that changes it. */
    fun setCurrentSequence(sequence: TimeSequence) {
        // This is an identity check, so an equal but distinct sequence still replaces the current
        // one and fires changed.
        if (sequence === current) return
        current = sequence
        timesChanged()
        changedSource.trigger(Unit)
    }

    /** Loads the times; on success the source is ready and fires [changed] (and [ready] the first time). */
    override fun activate() {
        // A second activate cancels the first load, so only the latest result is applied.
        loading?.cancel()
        loading = scope.launch {
            val result = httpClient.request(seriesUrl).executeForString { json ->
                JsonParser.parseString(json).asJsonObject.getAsJsonObject("seriesInfo").getAsJsonObject(product)
                    .getAsJsonArray("series").map { DataTimeInstant(Instant.fromEpochSeconds(it.asJsonObject["ts"].asLong), validity) }
            }
            // On failure the previous times and ready state are kept, and nothing fires.
            if (result !is HttpSuccess) {
                Logger.withLayerContext(Severity.Debug, "SeriesSource") { +"$product: times not loaded: $result" }
                return@launch
            }
            listed = result.result
            // ready fires only on the first successful load. Later loads fire only changed.
            val wasReady = isReady
            isReady = true
            offer()
            if (!wasReady) readySource.trigger(Unit)
        }
    }

    override fun deactivate() {
        // Cancels only the load in progress. The source stays ready with the times it already has.
        loading?.cancel()
    }

    private fun offer() {
        // The filter must return DataTimeInstant values, because each is cast here. Times are
        // sorted oldest first, whatever order the filter returns.
        val times = (filter?.invoke(listed) ?: listed).sortedBy { (it as DataTimeInstant).instant }
        sequences = listOf(DataTimeSequence(times))
        // Offering resets current to the new sequence, replacing any sequence set through
        // setCurrentSequence.
        current = sequences.first()
        timesChanged()
        changedSource.trigger(Unit)
    }

    /** Called when the offered times changed, before [changed] fires. */
    internal abstract fun timesChanged()
}
