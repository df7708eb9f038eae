package com.weather.pangea.network

import com.weather.pangea.core.DataBuffer
import com.weather.pangea.core.toDataBuffer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Sends requests over the network. */
interface HttpEngine {
    /** Sends the request; a 2xx response is a success, its body still unread. */
    suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse>

    /** Sends the request and hands any response to [processor]; failures throw. */
    suspend fun <T> stream(settings: HttpRequestSettings, processor: suspend (HttpResponse) -> T): T
}

/** A server response whose body can be read once. */
interface HttpResponse {
    /**
     * Readable without touching the body.
     */
    val statusCode: Int

    /** The body as text. */
    suspend fun string(): String

    /** The body's bytes. */
    suspend fun dataBuffer(): DataBuffer
}

/** Wraps the result of [processor] on this response. */
suspend fun <T> HttpResponse.toHttpResult(processor: suspend (HttpResponse) -> T): HttpResult<T> =
    HttpSuccess(processor(this))

/** An [HttpEngine] over an OkHttp [client]; I/O errors are [HttpIoFailure]s, non-2xx answers [HttpFailure]s. */
internal class OkHttpEngine(private val client: OkHttpClient) : HttpEngine {
    override suspend fun request(settings: HttpRequestSettings): HttpResult<HttpResponse> = try {
        val response = call(settings)
        // A non-2xx response is closed here because its body is never handed out; a 2xx one stays
        // open for the caller to read once.
        if (response.isSuccessful) HttpSuccess(OkHttpResponse(response)) else HttpFailure(response.code).also { response.close() }
    } catch (e: IOException) {
        // Only IOException becomes a result; any other exception propagates.
        HttpIoFailure(e)
    }

    // use closes the response once processor returns or throws, so processor has to finish reading
    // the body inside the call.
    override suspend fun <T> stream(settings: HttpRequestSettings, processor: suspend (HttpResponse) -> T): T =
        call(settings).use { processor(OkHttpResponse(it)) }

    // execute blocks, so it runs on the IO dispatcher while the calling coroutine only suspends.
    private suspend fun call(settings: HttpRequestSettings) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(settings.url).build()).execute()
    }

    private class OkHttpResponse(private val response: Response) : HttpResponse {
        override val statusCode get() = response.code

        /**
         * use closes the response after one read, so the body can be read only once, by either
         * method.
         */
        override suspend fun string() = response.use { withContext(Dispatchers.IO) { it.body.string() } }

        override suspend fun dataBuffer() = response.use { withContext(Dispatchers.IO) { it.body.bytes().toDataBuffer() } }
    }
}
