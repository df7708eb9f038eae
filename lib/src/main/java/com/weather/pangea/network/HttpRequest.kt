/*
 * Runs one configured HTTP request through an engine, queued on a work dispatcher at the caller's
 * priority. executeForString and executeForDataBuffer read the body through executeRequest and
 * then pass it to the caller's processor. Failure results pass through unchanged, and exceptions
 * become HttpInvalidResponse. executeStreaming hands the processor straight to the engine.
 */
package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer

class HttpRequest(
    options: HttpRequestOptions,
    private val workDispatcher: WorkDispatcher,
    private val engine: HttpEngine
) {
    /**
     * These settings are built once from the options and reused by every call, so repeated calls
     * send the same request.
     */
    val settings = HttpRequestSettings(options)

    private suspend fun <T> executeRequest(processor: suspend (HttpResponse) -> T): HttpResult<T> {
        return when (val result = engine.request(settings)) {
            is HttpSuccess -> try {
                // An exception thrown while reading the body becomes HttpInvalidResponse instead
                // of propagating.
                result.result.toHttpResult { processor(it) }
            } catch (e: Exception) {
                HttpInvalidResponse(e)
            }
            is HttpIoFailure, is HttpInvalidResponse, is HttpFailure -> result
        }
    }

    suspend fun <T> executeForString(
        priority: Priority = Priority.NORMAL,
        processor: suspend (String) -> T
    ): HttpResult<T> {
        return workDispatcher.enqueue(priority) {
            when (val response = executeRequest { it.string() }) {
                is HttpSuccess -> try {
                    // Processor errors are caught here as well, so a failed parse also yields
                    // HttpInvalidResponse.
                    HttpSuccess(processor(response.result))
                } catch (e: Exception) {
                    HttpInvalidResponse(e)
                }
                is HttpIoFailure, is HttpInvalidResponse, is HttpFailure -> response
            }
        }
    }

    suspend fun <T> executeForDataBuffer(
        priority: Priority = Priority.NORMAL,
        processor: suspend (DataBuffer) -> T
    ): HttpResult<T> {
        return workDispatcher.enqueue(priority) {
            when (val response = executeRequest { it.dataBuffer() }) {
                is HttpSuccess -> try {
                    HttpSuccess(processor(response.result))
                } catch (e: Exception) {
                    HttpInvalidResponse(e)
                }
                is HttpIoFailure, is HttpInvalidResponse, is HttpFailure -> response
            }
        }
    }

    /**
     * Use this method when you want to retain the HTTP status code and potentially stream very large responses
     */
    suspend fun <T> executeStreaming(
        priority: Priority = Priority.NORMAL,
        processor: suspend (HttpResponse) -> T
    ): T {
        return workDispatcher.enqueue(priority) {
            // This method adds no catch, and it returns the processor's T rather than an
            // HttpResult.
            engine.stream(settings, processor)
        }
    }
}
