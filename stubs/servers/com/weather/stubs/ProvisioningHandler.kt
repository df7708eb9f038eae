// Stand-in for the provisioning (licence) server: it refuses every request, so the licence check stays in
// force; nothing here makes a key or lets one pass.
package com.weather.stubs

import com.google.gson.Gson
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/** The features endpoint, `/api/v1/features?key=<key>`: 400 without a key, else 403; both with a JSON `error`. */
class ProvisioningHandler : Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        val key = request.url.queryParameter("key")
        return if (key.isNullOrEmpty()) refuse(400, "Missing API key")
        else refuse(403, "API key $key is not licensed for this service")
    }

    private fun refuse(code: Int, error: String) = MockResponse(code = code, body = Gson().toJson(mapOf("error" to error)))
}
