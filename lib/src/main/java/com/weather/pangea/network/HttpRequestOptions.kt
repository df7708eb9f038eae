package com.weather.pangea.network

/** What to request: the [url] to GET. */
data class HttpRequestOptions(val url: String)

/** The settings an [HttpEngine] sends, fixed from [options]. */
class HttpRequestSettings(options: HttpRequestOptions) {
    /**
     * Read once at construction, so these settings keep the url they were built with.
     */
    val url = options.url
}
