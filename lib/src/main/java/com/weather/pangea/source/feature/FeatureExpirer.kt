package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.time.currentTime
import kotlin.time.Instant

/** Whether something that [expires] has expired at [time]; never when either is unknown. */
fun isExpiredBy(expires: Instant?, time: Instant?) = expires != null && time != null && expires <= time

/** Drops features once their expiry time has passed; a disabled expirer keeps everything. */
class FeatureExpirer private constructor(private val enabled: Boolean) {
    /** Counts the passes that dropped features. */
    var iteration = 0
        private set

    /** The time features are judged against: now, or null when disabled. */
    val expireTime: Instant? get() = if (enabled) currentTime else null

    /** Drops expired features from the cached tiles and reports them on [removed]; true when any were dropped. */
    fun removeExpiredFromCache(cache: Cache<DataTile, DataTile>, removed: TriggerableEventSource<Set<Feature>>): Boolean {
        // A disabled expirer returns false here without reading the cache.
        val time = expireTime ?: return false
        val expired = HashSet<Feature>()
        // The keys are copied first, because cache.add below replaces entries during the loop.
        for (tile in cache.keys.toList()) {
            val data = tile.data ?: continue
            val kept = expireFeaturesIfExpireIsState(data, time)
            // Only tiles that lost features are rewritten. For example, 5 features with 2 expired
            // store a tile of 3 and add 2 to expired.
            if (kept.size < data.size) {
                expired += data - kept
                cache.add(tile, tile.changeData(kept))
            }
        }
        // Nothing fires and iteration stays the same when no feature expired.
        if (expired.isEmpty()) return false
        iteration++
        removed.trigger(expired)
        return true
    }

    /** [features] without those expired at [time]. */
    fun expireFeaturesIfExpireIsState(features: Set<Feature>, time: Instant?): Set<Feature> =
        if (time == null) features else features.filterNotTo(LinkedHashSet()) { isExpiredBy(it.expires, time) }

    companion object {
        /** An expirer that drops expired features. */
        fun enabled() = FeatureExpirer(true)

        /** An expirer that keeps every feature. */
        fun disabled() = FeatureExpirer(false)
    }
}
