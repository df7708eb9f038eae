package com.weather.pangea.core

/**
 * A least-recently-used map of at most [limit] entries (-1: no limit). Every entry it drops, by eviction,
 * [remove] or [dispose], is reported through [removed].
 */
class Cache<K, V>(limit: Int) {
    /**
     * accessOrder true makes get move an entry to the end, so iteration runs least recently used
     * first.
     */
    private val entries = LinkedHashMap<K, V>(16, 0.75f, true)
    private val removedSource: TriggerableEventSource<Map<K, V>> = createEventSource()

    /** The entries dropped at once, keyed as they were stored. */
    val removed: EventSource<Map<K, V>> get() = removedSource

    /** The most entries kept; lowering it evicts the least recently used ones. */
    var limit: Int = limit
        set(value) {
            field = value
            trim()
        }

    /** The stored keys, least recently used first. */
    val keys: Set<K> get() = entries.keys

    /** The value stored for [key], which becomes the most recently used. */
    operator fun get(key: K): V? = entries[key]

    /** Stores [value] under [key] (replacing the key and any value held), then evicts beyond the limit. */
    fun add(key: K, value: V) {
        // The removal makes the key newest. The replaced value is not reported through removed.
        entries.remove(key)
        entries[key] = value
        trim()
    }

    /** Drops the entries of [keys]. */
    fun remove(keys: Iterable<K>) {
        report(keys.mapNotNull { key -> entries.remove(key)?.let { key to it } }.toMap())
    }

    /** Drops every entry and ends [removed]. */
    fun dispose() {
        // Entries are copied before clearing so the report still carries them.
        report(LinkedHashMap(entries).also { entries.clear() })
        // Completion comes after the report, so observers receive the final entries.
        removedSource.complete()
    }

    private fun trim() {
        // A negative limit keeps everything. A limit of 0 evicts every entry.
        if (limit < 0 || entries.size <= limit) return
        val evicted = LinkedHashMap<K, V>()
        val iterator = entries.entries.iterator()
        // Eviction walks from the eldest entry, and all evicted entries go out in one report.
        while (entries.size > limit) {
            iterator.next().let { evicted[it.key] = it.value }
            iterator.remove()
        }
        report(evicted)
    }

    private fun report(dropped: Map<K, V>) {
        // Nothing is reported when nothing was dropped.
        if (dropped.isNotEmpty()) removedSource.trigger(dropped)
    }
}
