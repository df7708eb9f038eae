package com.weather.pangea.source

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Feature

/** How far one fetch has got: tile counts and the [result] so far. */
interface FetchProgress {
    /** Identifies the request; passing it back to the same fetch gives null when nothing changed. */
    val token: Any

    /** What the fetch has produced so far. */
    val result: Any
    val cached: Int
    val requested: Int
    val completed: Int
    /**
     * isPending is derived from this, so any non-zero value means the fetch is still loading.
     */
    val pending: Int
    val failed: Int

    /** Whether some tile is still loading. */
    val isPending: Boolean get() = pending > 0
}

/** A finished fetch that needed no tiles; [result] is its (empty) result for [responseTime]. */
class NoDataProgress(
    override val token: Any,
    override val result: Set<Feature>,
    val responseTime: DataTime?
) : FetchProgress {
    /**
     * Nothing was requested, so every count is zero and isPending is false.
     */
    override val cached = 0
    override val requested = 0
    override val completed = 0
    override val pending = 0
    override val failed = 0
}
