/*
 * Tests how TemporalTiledFeatureSourceSupport picks data times and merges features in each
 * FeatureTimeMode. The loader answers each tile with the catalog entry for its data time, and
 * every feature's time comes from its validTime property. fetch sets the mode on the one shared
 * support and fetches the whole world at zoom 3 for a given minute. It then idles the main looper
 * so loading finishes, and labels each feature as id@minute.
 */
package com.weather.pangea.source.feature.internal

import android.os.Looper
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeSequence
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureTimeMode
import com.weather.pangea.time.TimeSpan
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemporalTiledFeatureSourceSupportTest {
    /**
     * Minutes count from the epoch, so at(10) is 600 epoch seconds.
     */
    private fun at(minute: Int) = Instant.fromEpochSeconds(minute * 60L)

    // Data times 0, 10 and 20 are valid for 15 minutes after them; each lists the (id, minute) features of its tile.
    private val dataValidity = Validity(TimeSpan.ZERO, TimeSpan(minutes = 15))
    private val catalog = mapOf(0 to listOf(), 10 to listOf("storm" to 5, "storm" to 10, "quake" to 10), 20 to listOf("storm" to 20))
    private val temporal = object : Temporal {
        override val sequences = listOf(DataTimeSequence(catalog.keys.map { DataTimeInstant(at(it), dataValidity) }))
        override val currentSequence = sequences.first()
        override val validity = dataValidity
    }

    // Loads a tile as a parser would: each feature goes through the customize hook, which sets its time.
    private val support = TemporalTiledFeatureSourceSupport(
        false, TimeSpan.ZERO, null, null, 10, temporal, null, Tile.SIZE_512, CoroutineScope(Dispatchers.Main)
    ) { customize ->
        val minute = ((time as DataTimeInstant).instant.epochSeconds / 60).toInt()
        // The tile's data time picks the entry: 600 epoch seconds is minute 10, which yields storm
        // at 5 and 10 and quake at 10.
        catalog.getValue(minute).mapTo(HashSet()) { (id, featureMinute) ->
            val properties = mutableMapOf<String, Any?>("validTime" to at(featureMinute).toEpochMilliseconds())
            val options = FeatureOptions().apply { customize(mutableMapOf("geometry" to mapOf("type" to "Point")), properties) }
            Feature(id, "Point", listOf(GeoPoint(0.0, 0.0)), properties, options.time)
        }
    }

    private fun fetch(mode: FeatureTimeMode, minute: Int, dedupe: Boolean = true): Set<String> {
        support.timeMode = mode
        val progress = support.fetch(GeoBounds.WORLD, 3, at(minute), FeatureFetchOptions(dedupe = dedupe), null)!!
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return (progress.result as Set<Feature>).mapTo(HashSet()) {
            "${it.id}@${(it.time as DataTimeInstant).instant.epochSeconds / 60}"
        }
    }

    @Test
    fun timedAndMixedModesUseTheClosestTimeAndMixedDedupes() {
        // At minute 12, times 0 and 10 are both inside their 15 minutes, and 10 is closer. TIMED
        // keeps all three of its features, while MIXED keeps only one storm, the one at 10.
        assertEquals(setOf("storm@5", "storm@10", "quake@10"), fetch(FeatureTimeMode.TIMED, 12))
        assertEquals(setOf("storm@10", "quake@10"), fetch(FeatureTimeMode.MIXED, 12))
    }

    @Test
    fun rangedModeMergesValidTimesAndDedupesOnRequest() {
        // At minute 22, times 10 and 20 are valid and their features merge, with storm@5 not among
        // them. With dedupe, the later storm@20 replaces storm@10.
        assertEquals(setOf("storm@10", "quake@10", "storm@20"), fetch(FeatureTimeMode.RANGED, 22, dedupe = false))
        assertEquals(setOf("quake@10", "storm@20"), fetch(FeatureTimeMode.RANGED, 22))
    }
}
