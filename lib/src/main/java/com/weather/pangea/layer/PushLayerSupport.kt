/*
 * Keeps a push layer's fetches in step with viewport updates, holding one display fetch, one
 * preload fetch and one prefetch at a time. doUpdate picks preload when the layer is preloading
 * and load otherwise, and each path clears the other's progress. The layer returns a new
 * FetchProgress, or null to keep the one whose token was passed in. Assigning any progress field
 * disposes the value it replaces, so setting it to null abandons that fetch. prefetch runs on the
 * given scope, and deactivate drops all of this state.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.Severity
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implementation of the work that needs to happen following updates to [MapViewport] for any
 * [PushLayerDelegate].
 */
internal class PushLayerSupport(
  private val layer: PushLayerDelegate,
  private val scope: CoroutineScope,
  private val failureCallback: (failureId: Any?) -> Unit
) {
  /**
   * Only the newest prefetch coroutine is kept, and setPrefetchJob cancels the one it replaces.
   */
  private var prefetchJob: Job? = null
  private var fetchProgress: FetchProgress? by Delegates.observable(null) { _, old, _ ->
    // A replaced fetch is cancelled, so its late tiles never render over the new one.
    (old as? Disposable)?.dispose()
  }
  private var preloadProgress: FetchProgress? by Delegates.observable(null) { _, old, _ ->
    (old as? Disposable)?.dispose()
  }
  /**
   * Written from inside the prefetch coroutine, and only when the layer starts a new preload.
   */
  private var prefetchProgress: FetchProgress? by Delegates.observable(null) { _, old, _ ->
    (old as? Disposable)?.dispose()
  }

  /**
   * The current token lets the layer return null and keep the running fetch, and every later
   * update from that fetch goes through processLoadResult.
   */
  private fun load(viewport: MapViewport) {
    layer.displayTime?.also { displayTime ->
      val progress = layer.fetch(
        viewport,
        viewport.zoomLevel.toInt(),
        displayTime,
        fetchProgress?.token
      ) { newProgress ->
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: " +
              "Display fetch updated for $displayTime " +
              "with ${layer.describeProgress(newProgress)}"
        }
        processLoadResult(newProgress, viewport)
      }
      if (progress != null) {
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: " +
              "New display fetch started for $displayTime with ${layer.describeProgress(progress)}"
        }
        // Assigning first disposes the previous fetch before the new progress is rendered.
        fetchProgress = progress
        processLoadResult(progress, viewport)
      } else {
        Logger.withLayerContext(Severity.Verbose, layer.tag) {
          +"${layer.id}: Reusing current display fetch"
        }
      }
    } ?: run {
      // No display time: drop any pending display fetch and clear the rendering
      if (fetchProgress != null) {
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: Canceling display fetch due to layer not visible"
        }
        fetchProgress = null
      }
      // With no display time the loading flag is cleared and a null render empties the layer.
      layer.setLoading(false)
      layer.render(null, viewport)
    }
    // Reached on both branches, so moving from preloading back to display always disposes the
    // preload.
    preloadProgress = null
  }

  /**
   * Mirrors load for the preload time, but its progress only drives the loading flag and is never
   * rendered.
   */
  private fun preload(viewport: MapViewport) {
    val preloadTime = layer.preloadTime
    if (preloadTime != null) {
      val progress = layer.preload(
        viewport,
        viewport.zoomLevel.toInt(),
        preloadTime,
        preloadProgress?.token
      ) { newProgress ->
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: " +
              "Preload fetch updated for $preloadTime " +
              "with ${layer.describeProgress(newProgress)}"
        }
        layer.setLoading(newProgress.isPending)
      }
      if (progress != null) {
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: " +
              "New preload fetch started for $preloadTime with ${layer.describeProgress(progress)}"
        }
        preloadProgress = progress
        layer.setLoading(progress.isPending)
      } else {
        Logger.withLayerContext(Severity.Verbose, layer.tag) {
          +"${layer.id}: Reusing current preload fetch"
        }
      }
    } else {
      if (preloadProgress != null) {
        Logger.withLayerContext(Severity.Debug, layer.tag) {
          +"${layer.id}: Canceling preload fetch due to layer not at $preloadTime"
        }
        preloadProgress = null
      }
      layer.setLoading(false)
    }
    // The display fetch is always dropped here, and the log line is written only when one existed.
    if (fetchProgress != null) {
      Logger.withLayerContext(Severity.Debug, layer.tag) {
        +"${layer.id}: Canceling delay fetch due to prefetch animation frame change to $preloadTime"
      }
    }
    fetchProgress = null
    // Without a display time the layer is cleared, and otherwise what is already rendered stays on
    // screen.
    if (layer.displayTime == null) {
      layer.render(null, viewport)
    }
  }

  private fun setPrefetchJob(newPrefetchJob: Job?) {
    prefetchJob?.cancel()
    prefetchJob = newPrefetchJob
  }

  /**
   * While pending nothing is reported. Once done with failed = 2 the callback gets the token, and
   * with failed = 0 it gets null.
   */
  private fun processLoadResult(fetchProgress: FetchProgress, viewport: MapViewport) {
    layer.setLoading(fetchProgress.isPending)
    // The layer decides whether this progress, possibly partial, is shown.
    if (layer.shouldRender(fetchProgress)) {
      layer.render(fetchProgress.result, viewport)
    }
    if (!fetchProgress.isPending) {
      failureCallback(if (fetchProgress.failed > 0) fetchProgress.token else null)
    }
  }

  internal fun doUpdate(viewport: MapViewport) {
    if (layer.isPreloading) {
      preload(viewport)
    } else {
      load(viewport)
    }
  }

  /**
   * The preload is started with no update callback, so prefetching never touches rendering or the
   * loading flag.
   */
  internal fun prefetch(viewport: MapViewport) {
    layer.prefetchTime?.let { prefetchTime ->
      setPrefetchJob(scope.launch {
        val progress = layer.preload(
          viewport,
          viewport.zoomLevel.toInt(),
          prefetchTime,
          prefetchProgress?.token
        )
        if (progress != null) {
          prefetchProgress = progress
        }
      })
    } ?: run {
      // A null prefetch time cancels the running job and disposes its progress.
      setPrefetchJob(null)
      prefetchProgress = null
    }
  }

  /**
   * Disposes every progress and cancels the prefetch job, leaving the support ready for a fresh
   * doUpdate.
   */
  internal fun deactivate() {
    fetchProgress = null
    preloadProgress = null
    setPrefetchJob(null)
    prefetchProgress = null
  }
}
