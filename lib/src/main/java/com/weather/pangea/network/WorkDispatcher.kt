package com.weather.pangea.network

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.internal.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ClosedSendChannelException
import java.util.concurrent.CancellationException

/**
 * [WorkDispatcher] is an abstract class that provides an event loop architecture for managing and
 * executing units of work.
 * @param scope [CoroutineScope] to launch work event loop.
 * @param workerCount [Int] number of worker coroutines that will execute work.
 */
public abstract class WorkDispatcher internal constructor(
    private val scope: CoroutineScope,
    private val workerCount: Int
) : Disposable {
    protected abstract suspend fun enqueue(work: Work, priority: Priority)
    protected abstract suspend fun executeNext()

    /**
     * Returns `true` if this dispatcher is no longer active.
     */
    public override val isDisposed: Boolean
        get() = !scope.isActive

    /**
     * Enqueues a callable functions for execution on the next available worker.
     * @param priority [Priority]
     * @param function callable function to be executed.
     */
    @Suppress("UNCHECKED_CAST")
    public suspend fun <T> enqueue(priority: Priority, function: suspend () -> T): T {
        val work = Work(function)
        try {
            // The caller waits here until a worker has run the request, so this call suspends for
            // the whole execution, not just the queueing.
            enqueue(work, priority)
            return work.await() as T
        } catch (ex: ClosedSendChannelException) {
            // Once the queue is closed, enqueueing reports disposal as cancellation rather than as
            // a channel error.
            throw CancellationException("Dispatcher has been disposed")
        } finally {
            // If the caller is cancelled while waiting, the request is cancelled too. After normal
            // completion this has no effect.
            work.cancel()
        }
    }

    internal fun start() {
        // Each worker runs one work item at a time, so at most workerCount requests run at once. A
        // count of zero or less starts no workers.
        for (i in 0 until workerCount) {
            scope.launch {
                try {
                    while (isActive) {
                        executeNext()
                    }
                } catch (ex: ClosedSendChannelException) {
                    // If the scope was cancelled, this throws and nothing is logged. Only a closed
                    // channel in a live scope is logged.
                    ensureActive()
                    Logger.e(ex, "WorkDispatcher") { "Error reading next job" }
                }
            }
        }
    }

    public override fun dispose() {
        // Cancelling the scope stops the workers and every pending Work, since their continuations
        // are launched in it.
        scope.cancel()
    }

    public companion object

    protected inner class Work(
        val request: suspend () -> Any?
    ) {
        val startedLatch = CompletableDeferred<Unit>()

        // Runs the request only once a worker has picked this work up.
        private val continuation: Deferred<Any?> = scope.async {
            startedLatch.await()
            request()
        }

        internal suspend fun invoke() {
            startedLatch.complete(Unit)
            try {
                // The worker waits for the request to finish. Failures are swallowed so the worker
                // loop survives, but the enqueuing caller still gets them from await.
                continuation.await()
            } catch (ex: Exception) {
                //No-op
            }
        }

        internal suspend fun await(): Any? {
            return continuation.await()
        }

        internal fun cancel() {
            continuation.cancel()
        }
    }
}
