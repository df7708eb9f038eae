package com.weather.pangea.core

/** A set that counts how often each item was added; an item stays until it was removed as often. */
class MultiSet {
    /**
     * Counts are always at least 1. Items are matched by equals and hashCode.
     */
    private val counts = HashMap<Any, Int>()

    /** Adds one [item]; true when it was not held before. */
    fun add(item: Any) = counts.merge(item, 1, Int::plus) == 1

    /** Removes one [item]; true when that was its last count. */
    fun remove(item: Any): Boolean {
        // Removing an item that is not held changes nothing and returns false.
        val count = counts[item] ?: return false
        if (count == 1) counts.remove(item) else counts[item] = count - 1
        return count == 1
    }
}
