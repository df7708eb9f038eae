// Stand-in for the radar icon server: a small PNG made for each icon path.
package com.weather.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okio.Buffer

/** `/icons/<path>`: a 16-pixel square PNG whose opaque colour is computed from the path. */
class IconHandler : Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, 16, 16, IntArray(256) { request.url.encodedPath.hashCode() or 0xFF000000.toInt() }, 0, 16)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse.Builder().headers(headersOf("Content-Type", "image/png")).body(Buffer().write(bytes)).build()
    }
}
