package com.weather.pangea.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient

/** Settings of an [HttpClient]: at most [workerCount] requests run at once. */
class HttpClientOptions(val workerCount: Int = 4)

/** Makes [HttpRequest]s that share one OkHttp engine and one priority queue of work. */
class HttpClient internal constructor(client: OkHttpClient, options: HttpClientOptions) {
    private val engine = OkHttpEngine(client)
    /**
     * The workers start at construction, so requests can be queued as soon as the client exists.
     */
    private val dispatcher = PriorityWorkDispatcher(
        CoroutineScope(SupervisorJob() + Dispatchers.Default), options.workerCount
    ).apply { start() }

    /** A request for [url]; its execute calls choose the priority. */
    fun request(url: String) = HttpRequest(HttpRequestOptions(url), dispatcher, engine)

    /** Stops the workers and cancels every request still queued or running. */
    fun dispose() = dispatcher.dispose()
}

/** An [HttpClient] sending through [client]. */
fun createHttpClient(client: OkHttpClient, options: HttpClientOptions) = HttpClient(client, options)

/** A [WorkDispatcher] whose workers always take the highest-priority work queued, first come first served. */
internal class PriorityWorkDispatcher(scope: CoroutineScope, workerCount: Int) : WorkDispatcher(scope, workerCount) {
    // One unbounded channel per priority, indexed by ordinal; send never suspends on it, so
    // queueing never waits for a worker.
    private val queues = Priority.entries.map { Channel<Work>(Channel.UNLIMITED) }

    override suspend fun enqueue(work: Work, priority: Priority) = queues[priority.ordinal].send(work)

    // select takes the first clause that is ready, so the queues are tried in priority order.
    override suspend fun executeNext() = select { queues.forEach { it.onReceive { work -> work } } }.invoke()

    override fun dispose() {
        super.dispose()
        // Closes the queues after the workers stop, so any later enqueue throws instead of
        // waiting.
        queues.forEach { it.close() }
    }
}
