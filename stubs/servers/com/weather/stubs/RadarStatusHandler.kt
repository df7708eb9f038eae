// Stand-in for the radar status server: lists the local radar sites the test hands it, with icon URLs
// that point at this server's icon handler.
package com.weather.stubs

import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/** `/api/v1/radars/status?key=<key>&map_id=<id>`: the [sites] as `{"localRadars":[...]}`; 400 without key or map id. */
class RadarStatusHandler : Handler {
    /** A local radar site: where it stands, whether it is online, its range in km and its market's name. */
    class Site(val siteId: String, val marketName: String, val latitude: Double, val longitude: Double, val online: Boolean = true, val rangeKm: Double = 150.0)

    /** The sites to list. */
    val sites: MutableList<Site> = CopyOnWriteArrayList()

    override fun handle(request: RecordedRequest): MockResponse {
        val url = request.url
        if (url.queryParameter("key").isNullOrEmpty() || url.queryParameter("map_id").isNullOrEmpty()) return MockResponse(code = 400)
        fun icon(site: Site, kind: String) = "http://127.0.0.1:${url.port}/icons/${site.siteId}/$kind.png"
        return MockResponse(body = Gson().toJson(mapOf("localRadars" to sites.map { site ->
            mapOf(
                "siteId" to site.siteId, "status" to if (site.online) "online" else "offline",
                "latitude" to site.latitude, "longitude" to site.longitude, "rangeOverGround" to site.rangeKm,
                "market" to mapOf(
                    "name" to site.marketName, "menuIcon" to icon(site, "menu"),
                    "mapIconOnline" to icon(site, "online"), "mapIconOffline" to icon(site, "offline"),
                ),
            )
        })))
    }
}
