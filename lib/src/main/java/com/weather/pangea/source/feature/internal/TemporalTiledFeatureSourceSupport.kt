/*
 * Answers feature queries for a bounds, zoom and time. It turns each query into time-stamped
 * tiles, reads them through a loading tile cache and merges their features into one set. fetch
 * rounds the time, picks data times by timeMode and builds DataTiles from the on-screen tiles.
 * Cache hits are processed at once, while misses get placeholders and an onTileLoaded callback
 * that rebuilds the result as each tile arrives. Missing tiles load through downloadTile, whose
 * customizer sets each feature's expiry, time, weight and level of detail; downloadTile also
 * records new features in a shared multiset, and when the cache evicts tiles, features leaving
 * that multiset are announced on removed.
 */
package com.weather.pangea.source.feature.internal

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.MultiSet
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TileState
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.source.CacheHit
import com.weather.pangea.source.CacheMiss
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.LoadingDataTileCache
import com.weather.pangea.source.LoadingDataTileCacheProgress
import com.weather.pangea.source.NoDataProgress
import com.weather.pangea.source.PyramidPolicy
import com.weather.pangea.source.feature.FeatureExpirer
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureTimeMode
import com.weather.pangea.source.feature.isExpiredBy
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.timeSpanFrom
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * This class that provides reusable and common functionality for temporal feature sources.
 */
internal class TemporalTiledFeatureSourceSupport(
    val declutterEnabled: Boolean,
    private val validityPrecision: TimeSpan,
    levels: List<PyramidPolicy.PolicyLevel>?,
    range: IntRange?,
    initialTileLimit: Int,
    private val temporal: Temporal,
    private val validityOverride: Validity?,
    private var tileSize: Size,
    scope: CoroutineScope,
    private val tileLoader: suspend DataTile.(customize: FeatureOptions.(feature: MutableMap<String, Any?>, properties: MutableMap<String, Any?>) -> Boolean) -> Set<Feature>?
) {
    /**
     * Built from levels and range, it supplies zoomRange and maps requested zooms to the effective
     * zoom level used for tiles, or to null when no level applies.
     */
    private val pyramidPolicy = PyramidPolicy(levels, range)

    /**
     * Chooses which data times fetch uses and whether results are deduplicated; it is read on
     * every fetch, so a change takes effect on the next call.
     */
    var timeMode: FeatureTimeMode = FeatureTimeMode.TIMED

    private val _tileLimitChanged: TriggerableEventSource<Int> = createEventSource()
    /**
     * Setting the limit fires _tileLimitChanged, which the init block forwards to the cache; the
     * check accepts only positive values or -1, so 0 or -2 throws.
     */
    private var tileLimit by event(_tileLimitChanged, initialTileLimit) {
        require(it > 0 || it == -1) { "$it is invalid tileLimit" }
    }
    private val _addedFeature: TriggerableEventSource<Set<Feature>> = createEventSource()
    private val _removedFeatures: TriggerableEventSource<Set<Feature>> = createEventSource()
    /**
     * Shared by all loaded tiles; the results of its add and remove calls decide which features
     * are announced as added or removed.
     */
    private val features = MultiSet()

    /**
     * Tiles whose bounds intersect none of these areas are dropped in calculateOnScreenTiles; the
     * default keeps every tile.
     */
    var coverage = listOf(GeoBounds.WORLD)

    /**
     * Swapped by featureExpiringEnabled; its iteration goes into each request token and its
     * expireTime is read at the start of each download.
     */
    private var expirer = FeatureExpirer.disabled()
    var featureExpiringEnabled by PropertyDelegates.onChanged(false) {
        expirer = if (it) {
            FeatureExpirer.enabled()
        } else {
            FeatureExpirer.disabled()
        }
    }

    /**
     * Starts at initialTileLimit and later follows tileLimitChanged; tiles the cache lacks are
     * loaded with downloadTile.
     */
    private val cache = LoadingDataTileCache(scope, initialTileLimit, TileScheme.WMTS, ::downloadTile)

    private val disposables = CompositeDisposable()

    init {
        disposables += tileLimitChanged.subscribe {
            cache.tileLimit = it
        }
        // For each batch of evicted tiles, gathers the features that features.remove accepts and
        // fires removed once, only if that set is non-empty; tiles with null data add nothing.
        disposables += cache.removed
            .subscribe { tiles ->
                val removed = tiles
                    .asSequence()
                    .flatMap { (it.value.data ?: setOf<Feature>()).asSequence() }
                    .filter { features.remove(it) }
                    .toHashSet()
                if (removed.isNotEmpty()) {
                    _removedFeatures.trigger(removed)
                }
            }
    }

    val zoomRange get() = pyramidPolicy.zoomRange
    val tileLimitChanged: EventSource<Int> get() = _tileLimitChanged
    val removed: EventSource<Set<Feature>> get() = _removedFeatures

    fun changePyramidPolicy(newPolicy: List<PyramidPolicy.PolicyLevel>): Boolean {
        return pyramidPolicy.changePolicy(newPolicy)
    }

    /**
     * Hands the raw cache map and the removal event source to the current expirer, which reports
     * through removed any features it drops.
     */
    internal fun removeExpiredFromCache(): Boolean {
        return expirer.removeExpiredFromCache(cache.cache, _removedFeatures)
    }

    /**
     * Collects every time of every temporal sequence so the cache can drop tiles whose time is no
     * longer among them.
     */
    fun cleanupUnusedTimesFromCache() {
        cache.cleanupCache(temporal.sequences.flatMapTo(HashSet()) { it.times })
    }

    /**
     * Fetches the features within the given [bounds] at [zoom] for [time].
     *
     * Tiles already in the cache are processed immediately; tiles that are missing are requested, and their
     * placeholders are used until they finish loading.
     *
     * @param bounds The geographic bounds being fetched.
     * @param zoom The zoom level.
     * @param time The time of all requested data.
     * @param options Additional options about what features should be fetched.
     * @param callback An optional callback invoked each time a requested tile finishes loading.
     * @return The progress of the fetch, or null if [options] already holds an identical request token.
     */
    fun fetch(
        bounds: GeoBounds,
        zoom: Int,
        time: Instant,
        options: FeatureFetchOptions,
        callback: ((LoadingDataTileCacheProgress) -> Unit)?
    ): FetchProgress? {
        // Rounds down to a multiple of validityPrecision in epoch milliseconds, e.g. 12:07:30 with
        // a 5-minute precision becomes 12:05:00; it is a var because MIXED mode replaces it below.
        var roundedTime = roundTo(time, validityPrecision)

        // TIMED and MIXED pick at most one time, the one closest to the unrounded request; RANGED
        // takes all times valid at the rounded instant.
        val times = findTimes(roundedTime, time)
        val responseTime = calculateResponseTime(times, roundedTime)
        val dataTiles = calculateDataTiles(bounds, zoom, times, options.tileProvider)

        // Only ranged mode honors the dedupe option; the other modes always dedupe.
        val dedupe = if (timeMode == FeatureTimeMode.RANGED) options.dedupe else true

        // The token captures tiles, response time, expirer iteration, dedupe, blend and preload;
        // when it equals options.token the fetch is skipped and null is returned.
        val token = RequestToken(dataTiles, responseTime, expirer.iteration, dedupe, options.blend, options.preload)
        if (options.token == token) {
            return null
        }

        // No times, no effective zoom level or no tile inside coverage all end here with empty
        // progress, before the cache is touched.
        if (dataTiles.isEmpty()) {
            return NoDataProgress(token, emptySet(), responseTime)
        }

        // Features from every processed tile accumulate here, across the immediate hits and every
        // later onTileLoaded call.
        val tempFeatures = HashMap<Any, Feature>()
        val placeholderUnsorted = ArrayList<Placeholder>()
        val placeholders = LinkedHashMap<DataTile, Placeholder>()

        if (timeMode == FeatureTimeMode.MIXED) {
            // MIXED dedupe measures distance from the chosen data time instead of the request;
            // times cannot be empty here because dataTiles is not.
            roundedTime = (times.firstOrNull() as DataTimeInstant).instant
        }

        // Only RANGED mode passes a time to feature validation; the other modes pass null.
        val validationTime: Instant? = if (timeMode == FeatureTimeMode.RANGED) roundedTime else null

        // Assigned only after the progress object is built at the end of fetch; onTileLoaded reads
        // it, so it must not run before that assignment.
        lateinit var progress: LoadingDataTileCacheProgress

        fun onTileLoaded(
            @Suppress("UNUSED_PARAMETER") desired: DataTile,
            loaded: DataTile
        ) {
            // Only a fully loaded tile gives up its placeholder; any other state keeps the
            // placeholder features in the result.
            if (loaded.state == TileState.LOADED) {
                placeholders.remove(loaded)
            }
            process(loaded, tempFeatures, validationTime)
            // Rebuilds the whole result from all collected features plus the remaining
            // placeholders each time one tile arrives.
            progress.result = processFeatures(tempFeatures, placeholders, options, roundedTime)
            if (callback != null) {
                callback(progress)
            }
        }

        val requests = ArrayList<LoadingDataTileCache.TileRequest?>(dataTiles.size)

        for (dataTile in dataTiles) {
            // A hit is processed now and adds no request; a miss adds its request, which may be
            // null, and its optional placeholder.
            requests += when (val found = cache.findTile(dataTile, options.blend, ::onTileLoaded)) {
                is CacheHit -> {
                    process(found.tile, tempFeatures, validationTime)
                    null
                }
                is CacheMiss -> {
                    found.placeholder?.let { placeholderUnsorted += Placeholder(dataTile, it, validationTime, validityOverride) }
                    found.request
                }
            }
        }

        // Sorting descending in Placeholder's own order and inserting in that order fixes the
        // LinkedHashMap order that addPlaceholders follows.
        placeholderUnsorted.sortDescending()
        for (placeholder in placeholderUnsorted) {
            placeholders[placeholder.desiredTile] = placeholder
        }

        return LoadingDataTileCacheProgress(
            requests,
            token,
            processFeatures(tempFeatures, placeholders, options, roundedTime),
            responseTime
        ).also {
            progress = it
        }
    }

    /**
     * RANGED reports the rounded instant with the source validity, since several data times may
     * apply; the other modes report their single chosen time, or null.
     */
    private fun calculateResponseTime(times: List<DataTime>, instant: Instant): DataTime? {
        return if (timeMode == FeatureTimeMode.RANGED && times.isNotEmpty()) {
            DataTimeInstant(instant, temporal.validity)
        } else {
            times.firstOrNull()
        }
    }

    private fun findTimes(roundedTime: Instant, requestedTime: Instant): List<DataTime> {
        return when (timeMode) {
            FeatureTimeMode.TIMED -> {
                listOfNotNull(
                    temporal.currentSequence?.findClosest(requestedTime)
                )
            }
            FeatureTimeMode.RANGED -> {
                temporal.currentSequence?.findAllValid(roundedTime) ?: emptyList()
            }
            FeatureTimeMode.MIXED -> {
                listOfNotNull(
                    temporal.currentSequence?.findClosest(requestedTime)
                )
            }
        }
    }

    /**
     * Every tile is repeated for every time, grouped by time, so 4 tiles and 3 times give 12
     * DataTiles.
     */
    private fun calculateDataTiles(
        bounds: GeoBounds,
        zoom: Int,
        times: List<DataTime>,
        tileProvider: TileProvider?
    ): List<DataTile> {
        val tiles = calculateOnScreenTiles(bounds, zoom, tileProvider)
        val dataTiles = ArrayList<DataTile>()
        for (time in times) {
            dataTiles += tiles.map { tile ->
                DataTile(tile.x, tile.y, tile.z, tile.size, time)
            }
        }
        return dataTiles
    }

    private fun calculateOnScreenTiles(
        bounds: GeoBounds,
        zoom: Int,
        tileProvider: TileProvider?,
        size: Size = tileSize
    ): Collection<Tile> {
        // With declutter off, the single zoom-0 world tile is used whatever the bounds and zoom
        // are, and coverage is not checked.
        if (!declutterEnabled) return NON_DECLUTTERING_TILES

        // A null from the pyramid policy means no level serves this zoom, so no tiles are
        // produced.
        val effectiveZoomLevel = calculateAdjustedZoomLevel(zoom, size) ?: return emptyList()
        // A tileProvider replaces the default Mercator tiling; both results are then filtered by
        // coverage.
        return (tileProvider?.let { calculateTiles(it, bounds, effectiveZoomLevel, size) } ?: MercatorProjection.calculateTiles(
            bounds,
            effectiveZoomLevel,
            size.width.toInt()
        )).filterTo(ArrayList()) {
            coverage.any { cover -> cover.intersects(MercatorProjection.convertToBounds(it)) }
        }
    }

    private fun calculateAdjustedZoomLevel(zoom: Int, size: Size): Int? {
        @Suppress("NAME_SHADOWING") var zoom = zoom
        // With 512-pixel tiles the zoom is lowered by one, never below 0, so zoom 5 becomes 4 and
        // zoom 0 stays 0.
        if (size == Tile.SIZE_512) {
            zoom = (zoom - 1).coerceAtLeast(0)
        }
        return pyramidPolicy.calculateEffectiveZoomLevel(zoom)
    }

    private fun calculateTiles(
        tileProvider: TileProvider,
        bounds: GeoBounds,
        effectiveZoomLevel: Int,
        size: Size
    ): Collection<DataTile> {
        // Each tile from the provider is moved to its effective zoom below; tiles at a zoom the
        // policy rejects are dropped.
        val tiles = tileProvider(bounds, effectiveZoomLevel, zoomRange, size, TileScheme.WMTS, ::DataTile)

        // The linked set removes duplicates when several tiles map to the same ancestor.
        return tiles.mapNotNullTo(LinkedHashSet()) { tile ->
            pyramidPolicy.calculateEffectiveZoomLevel(tile.z)?.let { if (it == tile.z) tile else tile.findAncestor(it) }
        }
    }

    // Among timed features sharing an id, keeps only the one with the smallest time span from [instant].
    private fun dedupe(set: HashSet<Feature>, instant: Instant): Set<Feature> {
        // Untimed features are never removed. For a request at 12:00, features sharing an id at
        // 11:50 and 12:20 keep the 11:50 one (10 versus 20 minutes); on a tie, minBy keeps the
        // first it meets.
        val toRemove =
            set
                .filter { it.time != null }
                .groupBy { it.id }
                .filter { it.value.size > 1 }
                .flatMapTo(HashSet()) { (_, features) ->
                    val kept = features.minBy { instant.timeSpanFrom((it.time as DataTimeInstant).instant).duration.absoluteValue }
                    features - kept
                }
        // Mutates the passed set and returns that same set.
        set -= toRemove
        return set
    }

    private fun roundTo(instant: Instant, span: TimeSpan): Instant {
        if (span == TimeSpan.ZERO) {
            return instant
        }

        // Long division truncates toward zero, so instants before the epoch move up toward it
        // instead of down.
        val millis = instant.toEpochMilliseconds()
        val spanMillis = span.inWholeMilliseconds
        return Instant.fromEpochMilliseconds(millis / spanMillis * spanMillis)
    }

    /**
     * Tiles with null data add nothing; validateFeatures filters against expireTime, which is the
     * validation time from fetch, and against validityOverride.
     */
    private fun process(tile: DataTile, destination: MutableMap<Any, Feature>, expireTime: Instant?) {
        tile.data
            ?.asSequence()
            ?.validateFeatures(expireTime, validityOverride)
            ?.forEach {
                destination.add(it)
            }
    }

    private fun processFeatures(
        result: Map<Any, Feature>,
        placeholders: Map<DataTile, Placeholder>,
        options: FeatureFetchOptions,
        time: Instant
    ) = if (options.preload) {
        // Preload only warms the cache: tiles are still requested and processed, but the result
        // stays empty.
        emptySet()
    } else {
        // The values are copied into a fresh HashSet, so dedupe can change it without touching
        // tempFeatures.
        addPlaceholders(result, placeholders).values.toHashSet().let { all ->
            when (timeMode) {
                FeatureTimeMode.TIMED -> {
                    all
                }
                FeatureTimeMode.MIXED -> {
                    dedupe(all, time)
                }
                FeatureTimeMode.RANGED -> {
                    if (options.dedupe) {
                        dedupe(all, time)
                    } else {
                        all
                    }
                }
            }
        }
    }

    private fun addPlaceholders(
        result: Map<Any, Feature>,
        placeholders: Map<DataTile, Placeholder>
    ): Map<Any, Feature> {
        // Without placeholders the collected map is returned as is; otherwise a copy receives the
        // placeholder features, so tempFeatures never holds them.
        return if (placeholders.isEmpty()) {
            result
        } else {
            HashMap(result).apply {
                placeholders.values.asSequence().flatMap { it.features }.forEach {
                    this.add(it)
                }
            }
        }
    }

    // Loads the features of a tile the cache doesn't hold.
    private suspend fun downloadTile(tile: DataTile): DataTile {
        // The expire time and validity are read once per download, so every feature of the tile
        // sees the same values.
        val expireTime = expirer.expireTime
        val validity = temporal.validity
        val zoom = tile.z.toDouble()

        // A null result from the loader or from the expirer step marks the tile FAILED instead of
        // storing data.
        return tile
            .tileLoader { feature, properties ->
                addSunCustomizations(feature, properties, expireTime, validity, zoom)
            }
            ?.let { expirer.expireFeaturesIfExpireIsState(it, expireTime) }
            ?.let { downloaded ->
                val actuallyAdded = LinkedHashSet<Feature>()
                for (feature in downloaded) {
                    // Only features the multiset reports as newly added are announced, and only
                    // when there is at least one.
                    if (features.add(feature)) {
                        actuallyAdded += feature
                    }
                }
                if (actuallyAdded.isNotEmpty()) {
                    _addedFeature.trigger(actuallyAdded)
                }
                tile.changeData(downloaded)
            } ?: tile.changeState(TileState.FAILED)
    }

    private fun FeatureOptions.addSunCustomizations(
        feature: MutableMap<String, Any?>,
        properties: MutableMap<String, Any?>,
        expireTime: Instant?,
        validity: Validity?,
        zoom: Double
    ): Boolean {
        // expireTimeUTC is read as epoch seconds, with any fractional part dropped; missing or
        // non-numeric values leave expires null.
        expires = (properties["expireTimeUTC"] as? Number)?.let { Instant.fromEpochSeconds(it.toLong()) }

        // Returning false rejects features already expired at download time.
        if (isExpiredBy(expires, expireTime)) {
            return false
        }

        // Unlike expireTimeUTC, forecastTime and validTime are epoch milliseconds.
        val forecastTime = (properties["forecastTime"] as? Number)?.toLong()?.let(Instant.Companion::fromEpochMilliseconds)
        val validTime = (properties["validTime"] as? Number)?.toLong()?.let(Instant.Companion::fromEpochMilliseconds)
        val tileValidity = (properties["validity"] as? Number)?.let {
            // The validity property is read in milliseconds and has zero after-span. It falls back
            // to the source validity when absent.
            Validity(TimeSpan(milliseconds = it.toLong()), TimeSpan.ZERO)
        } ?: validity
        // forecastTime takes precedence and carries validTime along; a lone validTime becomes the
        // instant; with neither, the feature is untimed and dedupe ignores it.
        this.time = when {
            forecastTime != null -> {
                DataTimeInstant(forecastTime, tileValidity, validTime)
            }
            validTime != null -> {
                DataTimeInstant(validTime, tileValidity)
            }
            else -> {
                null
            }
        }

        // Customize declutter weight with provided value if exists
        weight = (properties["declutterWeight"] as? Number)?.toDouble() ?: 0.0

        // Only non-point geometries get the tile's zoom as their level of detail.
        val type = (feature.getValue("geometry") as Map<*, *>)["type"]
        val isWeatherPoint = type == "Point" || type == "MultiPoint"
        if (!isWeatherPoint) {
            levelOfDetail = zoom
        }

        return true
    }

    /**
     * Subscriptions are disposed first, then the event sources complete, then the cache is
     * disposed, so forwarding to the sources stops before they complete.
     */
    fun complete() {
        disposables.dispose()
        _tileLimitChanged.complete()
        _addedFeature.complete()
        _removedFeatures.complete()
        cache.dispose()
    }

    private companion object {
        /**
         * The single zoom-0 tile that fetch uses for every query when declutter is off.
         */
        private val NON_DECLUTTERING_TILES = listOf(Tile(0, 0, 0, Tile.SIZE_512))
    }
}
