// Stand-in for the map renderer: the viewport's registries of layers, sources and images.
package com.weather.pangea.map

import com.weather.pangea.layer.Layer
import com.weather.pangea.source.Source
import com.weather.pangea.visual.Image

/** The viewport's layers under their ids, bottom first; attached layers learn their viewport. */
class LayerRegistry internal constructor(private val viewport: MapViewport) : Iterable<Layer> {
    private val entries = mutableListOf<Pair<String, Layer>>()

    /** Puts [layer] on top; false when [id] is taken. */
    fun add(id: String, layer: Layer): Boolean = insert(id, layer, entries.size)

    /** Puts [layer] at [index], moving those from there up; false when [id] is taken or [index] is out of range. */
    fun insert(id: String, layer: Layer, index: Int): Boolean {
        if (indexOf(id) >= 0 || index !in 0..entries.size) return false
        entries.add(index, id to layer)
        layer.onAttached(viewport)
        return true
    }

    /** Position of [id] from the bottom, or -1. */
    fun indexOf(id: String): Int = entries.indexOfFirst { it.first == id }

    /** Detaches the layer under [id]; false when there is none. */
    fun remove(id: String): Boolean {
        val index = indexOf(id)
        if (index < 0) return false
        entries.removeAt(index).second.onAttached(null)
        return true
    }

    /** The layer under [id], if any. */
    operator fun get(id: String): Layer? = entries.getOrNull(indexOf(id))?.second

    /** Moves the layer under [id], if any, to the top. */
    fun arrangeToTop(id: String) {
        val index = indexOf(id)
        if (index >= 0) entries.add(entries.removeAt(index))
    }

    override fun iterator(): Iterator<Layer> = entries.map { it.second }.iterator()
}

/** Items of type [T] under their names. */
open class Registry<T> internal constructor() {
    private val items = mutableMapOf<String, T>()

    /** Registers [item] under [name], replacing any earlier one. */
    fun add(name: String, item: T) {
        items[name] = item
    }

    /** Drops the item under [name]. */
    fun remove(name: String) {
        items.remove(name)
    }

    /** The item under [name], if any. */
    operator fun get(name: String): T? = items[name]
}

/** The viewport's data sources under their ids. */
class SourceRegistry internal constructor() : Registry<Source>()

/** The viewport's images under the names styles refer to. */
class ImageRegistry internal constructor() : Registry<Image>()
