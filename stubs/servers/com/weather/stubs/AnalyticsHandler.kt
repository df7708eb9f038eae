// Stand-in for the analytics intake: records the JSON bodies it is sent.
package com.weather.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/** `/2/httpapi`: records each POSTed body with an `events` array in [bodies] and answers 200; else 400. */
class AnalyticsHandler : Handler {
    /** The bodies received, oldest first. */
    val bodies: MutableList<String> = CopyOnWriteArrayList()

    override fun handle(request: RecordedRequest): MockResponse {
        val body = request.body?.utf8().orEmpty()
        val events = runCatching { JsonParser.parseString(body).asJsonObject.getAsJsonArray("events").size() }.getOrNull()
        if (request.method != "POST" || events == null) return MockResponse(code = 400)
        bodies += body
        return MockResponse(body = Gson().toJson(mapOf("code" to 200, "events_ingested" to events)))
    }
}
