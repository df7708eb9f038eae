package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * A utility for managing requests for resources that are represented by a unique key, but may be
 * referenced by multiple consumers.
 *
 * Furthermore, this utility manages cancelation in a scenario where an external request for data
 * for consumer X is initiated, then cancelled, followed by a request for consumer Y. If consumer
 * Y requests data for the same resource as X, it will not trigger a new fetch, and should be given
 * the opportunity to complete normally.
 */
internal class RefCountedSuspension<K, V>(private val scope: CoroutineScope) {
  private val pendingTasks: MutableMap<K, PendingTask> = mutableMapOf()

  private inner class PendingTask(private val task: Deferred<V>) {
    private val consumers = hashSetOf<Any>()

    internal suspend fun await(consumer: Any): V {
      consumers.add(consumer)
      return task.await()
    }

    internal fun complete(consumer: Any): Boolean {
      consumers.remove(consumer)
      return consumers.isEmpty()
    }

    internal fun cancel() {
      task.cancel()
    }
  }

  suspend fun execute(key: K, producer: suspend (K) -> V): V {
    // One shared task per key; a later caller for the same key awaits the running task instead of
    // starting a new fetch.
    val task = pendingTasks.getOrPut(key) {
      PendingTask(scope.async { producer(key) })
    }
    // A fresh identity per call, so the same caller awaiting twice counts as two consumers.
    val consumer = Any()
    try {
      return task.await(consumer)
    } finally {
      if (task.complete(consumer)) {
        task.cancel()
        pendingTasks.remove(key)
      }
    }
  }
}
