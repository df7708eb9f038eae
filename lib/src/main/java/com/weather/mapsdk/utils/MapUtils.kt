package com.weather.mapsdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weather.pangea.layer.Layer
import com.weather.pangea.map.LayerRegistry
import com.weather.pangea.mapbox.Style

/** Decodes a bitmap drawable; null when the resource is missing or not a bitmap. */
internal fun loadBitmapFrom(context: Context, resId: Int): Bitmap? =
    BitmapFactory.decodeResource(context.resources, resId)

/** Ids of the style's layers strictly between the layers [fromId] and [toId], in order. */
internal fun Style.getLayerIdsBetween(fromId: String, toId: String): List<String> =
    layerIds.dropWhile { it != fromId }.drop(1).takeWhile { it != toId }

/** Puts [layer] in place of the layer with its id, at the same position; adds it on top if there is none. */
internal fun LayerRegistry.replace(layer: Layer) {
    // indexOf is negative when no layer has this id.
    val index = indexOf(layer.id)
    if (index < 0) {
        add(layer.id, layer)
    } else {
        // Removing first frees the slot, so inserting at the same index puts the new layer where
        // the old one was.
        remove(layer.id)
        insert(layer.id, layer, index)
    }
}
