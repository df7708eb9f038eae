package com.weather.mapsdk.layers

import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.Source

/**
 * Base of every SDK layer: the engine layers and sources it puts on the map, its parent layer and
 * its opacity.
 */
abstract class TWCMapSDKLayer {
    /**
     * Set through setParentLayer. It stays null for a layer nobody has adopted.
     */
    internal var parentLayer: TWCMapSDKLayer? = null
    /**
     * The getters hand out these lists themselves, so changes made by callers affect what clear
     * and removal see.
     */
    internal val pangeaLayers: MutableList<Layer> = mutableListOf()
    internal val pangeaSources: MutableList<Source> = mutableListOf()

    /** Setting it applies the value to every raster layer of this layer. */
    internal var opacity: Double = 1.0
        set(value) {
            field = value
            // Non-raster layers are skipped. The value is passed on without clamping.
            pangeaLayers.forEach { (it as? RasterLayer)?.opacity = value }
        }

    /** Sets the layer this one belongs to. */
    fun setParentLayer(layer: TWCMapSDKLayer) {
        parentLayer = layer
    }

    /** The layer this one belongs to, or null. */
    fun getParentLayer(): TWCMapSDKLayer? = parentLayer

    /** The engine layers this layer has put on the map. */
    fun getPangeaLayers(): MutableList<Layer> = pangeaLayers

    /** The engine sources of this layer. */
    fun getPangeaSources(): MutableList<Source> = pangeaSources

    /** Sets the opacity of this layer's raster layers. */
    open fun setOpacity(value: Double) {
        opacity = value
    }

    /** The opacity last set on this layer. */
    open fun getOpacity(): Double = opacity

    /** Builds the engine layers (and their sources) to add to the map. */
    internal abstract fun setupLayer(): List<Layer>

    /** Releases what the layer holds before its engine layers are removed. */
    internal abstract fun clear()
}
