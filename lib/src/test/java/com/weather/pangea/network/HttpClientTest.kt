/*
 * Checks the HTTP client against a MockWebServer bound to loopback on a port the system picks,
 * which answers with enqueued responses in order. The tests cover string and data-buffer bodies
 * and the result types for parse failures, HTTP errors and connection errors. They also cover how
 * PriorityWorkDispatcher orders and cancels queued work.
 */
package com.weather.pangea.network

import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val client = createHttpClient(OkHttpClient(), HttpClientOptions())
    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    @After
    fun tearDown() {
        client.dispose()
        server.close()
    }

    @Test
    fun requestReadsBodyAsStringAndDataBuffer() = runBlocking {
        server.enqueue(MockResponse(body = "hello"))
        server.enqueue(MockResponse(body = "bytes"))
        // Each execute call passes the body to its lambda and wraps the return in HttpSuccess:
        // "hello" becomes "HELLO", and the 5-byte "bytes" leaves 5 remaining.
        val text = client.request(url("/a")).executeForString { it.uppercase() }
        val size = client.request(url("/b")).executeForDataBuffer { it.buffer.remaining() }
        assertEquals("HELLO", (text as HttpSuccess).result)
        assertEquals(5, (size as HttpSuccess).result)
    }

    @Test
    fun failuresMapToResultTypes() = runBlocking {
        server.enqueue(MockResponse(body = "not a number"))
        server.enqueue(MockResponse(code = 404))
        // toInt throws on "not a number", which becomes HttpInvalidResponse. A 404 becomes
        // HttpFailure carrying the status code.
        assertTrue(client.request(url("/n")).executeForString { it.toInt() } is HttpInvalidResponse)
        assertEquals(404, (client.request(url("/x")).executeForString { it } as HttpFailure).statusCode)
        // The URL is built while the server is up. After close, connecting to it fails and yields
        // HttpIoFailure.
        val closedPort = url("/")
        server.close()
        assertTrue(client.request(closedPort).executeForString { it } is HttpIoFailure)
    }

    @Test
    fun queuedWorkRunsInPriorityOrderAndDisposalCancelsWaitingWork() = runBlocking {
        // One worker makes queued work run one item at a time. SupervisorJob keeps a failing child
        // from cancelling the scope.
        val dispatcher = PriorityWorkDispatcher(CoroutineScope(SupervisorJob() + Dispatchers.Default), 1).apply { start() }
        val order = mutableListOf<Priority>()
        // Holds the only worker until released, so what is queued meanwhile waits.
        suspend fun occupyWorker(release: CompletableDeferred<Unit>) {
            // started completes from inside the work, so awaiting it shows the worker is busy
            // before anything else is queued.
            val started = CompletableDeferred<Unit>()
            launch { runCatching { dispatcher.enqueue(Priority.LOW) { started.complete(Unit); release.await() } } }
            started.await()
        }
        // UNDISPATCHED runs enqueue at once up to its first suspension, so items enter the queue
        // in list order before the worker is released. runCatching turns a cancellation into a
        // Result the test can inspect.
        fun queue(priority: Priority, work: () -> Unit) =
            async(start = CoroutineStart.UNDISPATCHED) { runCatching { dispatcher.enqueue(priority) { work() } } }

        val release = CompletableDeferred<Unit>()
        occupyWorker(release)
        val queued = listOf(Priority.LOW, Priority.NORMAL, Priority.HIGH).map { queue(it) { order += it } }
        release.complete(Unit)
        queued.awaitAll()
        // The items were queued LOW, NORMAL, HIGH and run HIGH, NORMAL, LOW once the worker frees.
        assertEquals(listOf(Priority.HIGH, Priority.NORMAL, Priority.LOW), order)

        // A deferred that never completes keeps the worker busy, so the HIGH item stays queued
        // until dispose cancels it without running it.
        occupyWorker(CompletableDeferred())
        var ran = false
        val waiting = queue(Priority.HIGH) { ran = true }
        dispatcher.dispose()
        assertTrue(waiting.await().exceptionOrNull() is CancellationException)
        assertFalse(ran)
    }
}
