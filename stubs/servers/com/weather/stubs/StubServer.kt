// Stand-in for the remote servers the library calls (the config, analytics and data hosts): one local
// mockwebserver3 server on 127.0.0.1 whose handlers compute their answers from what the test hands them.
package com.weather.stubs

import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/** Answers the requests routed to it. */
fun interface Handler {
    fun handle(request: RecordedRequest): MockResponse
}

/** The local server: routes each request by path prefix to its handler; other paths get 404. */
class StubServer {
    /** The data host: raster and feature times, raster tiles, feature tiles. */
    val data = DataHandler()
    /** The provisioning (licence) endpoint; it refuses every request. */
    val provisioning = ProvisioningHandler()
    /** The radar status endpoint: lists the sites a test hands it. */
    val radarStatus = RadarStatusHandler()
    /** The analytics intake: records what it is sent. */
    val analytics = AnalyticsHandler()
    /** The radar icons. */
    val icons = IconHandler()

    private val routes = linkedMapOf<String, Handler>(
        "/v3/TileServer/" to data,
        "/api/v1/features" to provisioning,
        "/api/v1/radars/status" to radarStatus,
        "/2/httpapi" to analytics,
        "/icons/" to icons,
    )

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes.entries.firstOrNull { request.url.encodedPath.startsWith(it.key) }?.value?.handle(request)
                    ?: MockResponse(code = 404)
        }
    }

    /** Starts on a free port of 127.0.0.1 and points the library's server settings there. */
    fun start() = apply {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        for (name in listOf("mapsdk.config.url", "mapsdk.analytics.url", "pangea.data.url")) {
            System.setProperty(name, "http://127.0.0.1:${server.port}")
        }
    }

    /** Stops the server. */
    fun close() = server.close()
}
