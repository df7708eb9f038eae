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

/** The viewport's data sources under their ids. */
class SourceRegistry internal constructor() {
    private val sources = mutableMapOf<String, Source>()

    /** Registers [source] under [id]. */
    fun add(id: String, source: Source) {
        sources[id] = source
    }

    /** Drops the source under [id]. */
    fun remove(id: String) {
        sources.remove(id)
    }

    /** The source under [id], if any. */
    operator fun get(id: String): Source? = sources[id]
}

/** The viewport's images under the names styles refer to. */
class ImageRegistry internal constructor() {
    private val images = mutableMapOf<String, Image>()

    /** Registers [image] under [name], replacing any earlier one. */
    fun add(name: String, image: Image) {
        images[name] = image
    }

    /** Drops the image under [name]. */
    fun remove(name: String) {
        images.remove(name)
    }

    /** The image under [name], if any. */
    operator fun get(name: String): Image? = images[name]
}
