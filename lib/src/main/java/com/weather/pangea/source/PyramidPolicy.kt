package com.weather.pangea.source

/**
 * Which tile levels a source serves: only the zooms of [range] (all when null), each from the highest of
 * the [levels] at or below it (from its own level when there are none). Zooms above the range use its top.
 */
class PyramidPolicy(levels: List<PolicyLevel>?, range: IntRange?) {
    /** A level at which the source has tiles. */
    data class PolicyLevel(val zoom: Int)

    private var levels = levels.orEmpty().sortedBy { it.zoom }

    val zoomRange = range ?: 0..Int.MAX_VALUE

    /** Replaces the levels; false when they are unchanged. */
    fun changePolicy(newLevels: List<PolicyLevel>): Boolean {
        val sorted = newLevels.sortedBy { it.zoom }
        // Levels are compared after sorting, so a reordered but equal list counts as unchanged.
        if (sorted == levels) return false
        levels = sorted
        return true
    }

    /** The tile level that serves [zoom], or null when none does. */
    fun calculateEffectiveZoomLevel(zoom: Int): Int? {
        if (zoom < zoomRange.first) return null
        val capped = zoom.coerceAtMost(zoomRange.last)
        // With levels 0, 4, 8 and range 2..10, zoom 1 gives null and 5 gives 4. Zoom 12 is capped
        // to 10 and gives 8.
        return if (levels.isEmpty()) capped else levels.lastOrNull { it.zoom <= capped }?.zoom
    }
}
