/*
 * Tests TiledSourceSupport's tile cache with a strategy whose download only marks a tile LOADED
 * and records it in downloads. That list therefore separates real downloads from cache hits. The
 * support runs on Dispatchers.Main, so downloads happen only when settle idles the main looper,
 * and fetch returns pending progress until then. parent is the zoom-0 tile, and children are two
 * of its zoom-1 tiles.
 */
package com.weather.pangea.source

import android.os.Looper
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TileState
import com.weather.pangea.geography.TileScheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TiledSourceSupportTest {
    private val downloads = mutableListOf<DataTile>()
    private val support = TiledSourceSupport(CoroutineScope(Dispatchers.Main), TileScheme.WMTS, 10,
        object : TiledSourceSupportStrategy {
            override suspend fun downloadTile(tile: DataTile) = tile.changeState(TileState.LOADED).also { downloads += tile }
        })
    private val parent = tile(0, 0, 0)
    private val children = listOf(tile(0, 0, 1), tile(1, 0, 1))

    private fun tile(x: Int, y: Int, z: Int) = DataTile(x, y, z, Tile.SIZE_512)
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()
    private fun fetch(tiles: List<DataTile>, blend: Boolean = false, preload: Boolean = false, source: Any? = null) =
        support.fetch(tiles, blend, preload, source) {}

    @Test
    fun fetchLoadsMissesThenServesCacheHits() {
        // A cold fetch returns an empty result with both tiles pending, and the result fills once
        // settle runs the downloads.
        val first = fetch(children)!!
        assertEquals(listOf<DataTile>(), first.result)
        assertEquals(2, first.pending)
        settle()
        assertEquals(children.toSet(), (first.result as List<*>).toSet())
        assertFalse(first.isPending)

        val second = fetch(children)!!
        assertEquals(2, second.cached)
        assertEquals(children.toSet(), (second.result as List<*>).toSet())
        // Passing the previous progress's token as the source yields null.
        assertNull(fetch(children, source = second.token))
        assertEquals(children, downloads)
    }

    @Test
    fun blendingShowsCachedParentUntilTheTileLoads() {
        fetch(listOf(parent))
        settle()
        // With blend, a tile still loading is shown by its cached parent. Without blend, nothing
        // shows until the tile itself loads.
        val blended = fetch(children.take(1), blend = true)!!
        val plain = fetch(children.drop(1))!!
        assertEquals(listOf(parent), blended.result)
        assertEquals(listOf<DataTile>(), plain.result)
        settle()
        assertEquals(children.take(1), blended.result)
        assertEquals(children.drop(1), plain.result)
    }

    @Test
    fun preloadFillsTheCacheWithoutReturningTiles() {
        // A preload puts tiles into the cache but leaves the result empty.
        val preload = fetch(children, blend = true, preload = true)!!
        settle()
        assertEquals(listOf<DataTile>(), preload.result)
        assertEquals(2, fetch(children)!!.cached)
    }

    @Test
    fun tileLimitEvictsLeastRecentlyUsedTiles() {
        assertThrows(IllegalArgumentException::class.java) { support.tileLimit = 0 }
        // With room for one tile, fetching both children keeps only the second. The repeat fetch
        // hits that one and downloads the first again, so downloads ends with the first child.
        support.tileLimit = 1
        fetch(children)
        settle()
        val again = fetch(children)!!
        assertEquals(1, again.cached)
        settle()
        assertEquals(children + children.first(), downloads)
    }
}
