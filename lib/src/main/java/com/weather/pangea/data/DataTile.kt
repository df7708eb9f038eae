package com.weather.pangea.data

import com.weather.pangea.core.DataBuffer
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.geography.TileScheme
import java.util.Objects

/**
 * A tile of data for [time], numbered in [scheme]: its [state], and once loaded its features ([data]) or
 * bytes ([buffer]). Tiles are equal by position, scheme and time, whatever their state and data.
 */
class DataTile(
    x: Int,
    y: Int,
    z: Int,
    size: Size,
    val time: DataTime? = null,
    val scheme: TileScheme = TileScheme.WMTS,
    val state: TileState = TileState.LOADING,
    val data: Set<Feature>? = null,
    val buffer: DataBuffer? = null
) : Tile(x, y, z, size) {
    /** The tile one level up that contains this one, or null at level 0. */
    val parent: DataTile? get() = if (z == 0) null else findAncestor(z - 1)

    /** The tile of level [z] that contains this one. */
    fun findAncestor(z: Int): DataTile {
        // Halving a row works for north- and south-based rows alike.
        val shift = this.z - z
        // Example: tile (5, 3) at z 3 shifted by 2 gives (1, 0) at z 1. The ancestor starts
        // LOADING and holds no data.
        return DataTile(x shr shift, y shr shift, z, size, time, scheme)
    }

    /** This tile numbered in [scheme]. */
    fun changeScheme(scheme: TileScheme) =
        if (scheme == this.scheme) this else DataTile(x, (1 shl z) - 1 - y, z, size, time, scheme, state, data, buffer)

    /** This tile in [state]. */
    fun changeState(state: TileState) = DataTile(x, y, z, size, time, scheme, state, data, buffer)

    /** This tile loaded with [data]. */
    fun changeData(data: Set<Feature>) = DataTile(x, y, z, size, time, scheme, TileState.LOADED, data, buffer)

    /** This tile loaded with [buffer]. */
    fun changeData(buffer: DataBuffer) = DataTile(x, y, z, size, time, scheme, TileState.LOADED, data, buffer)

    /**
     * Size, state, data and buffer are ignored, so a loaded tile matches its loading version in
     * sets and maps.
     */
    override fun equals(other: Any?) = other is DataTile && other.x == x && other.y == y && other.z == z &&
        other.scheme == scheme && other.time == time

    /**
     * Hashes the same fields that equals compares.
     */
    override fun hashCode() = Objects.hash(x, y, z, scheme, time)
}
