package com.weather.pangea.network

import java.io.IOException

/** The outcome of a request. */
sealed class HttpResult<out T>

/** The request succeeded with [result]. */
class HttpSuccess<out T>(val result: T) : HttpResult<T>()

/** The connection failed, e.g. refused or cut off. */
class HttpIoFailure(val exception: IOException) : HttpResult<Nothing>()

/** The response could not be read or processed. */
class HttpInvalidResponse(val exception: Exception) : HttpResult<Nothing>()

/** The server answered with the non-2xx [statusCode]. */
class HttpFailure(val statusCode: Int) : HttpResult<Nothing>()
