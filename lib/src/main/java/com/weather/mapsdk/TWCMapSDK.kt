/*
 * Authenticates the map SDK against a remote features endpoint, turns the returned settings into
 * MapOptions and keeps them in the shared optionsHolder map, along with registered MapSdkOptions
 * and any radar status; the companion's checks read that map. authenticateSDK runs on an IO
 * coroutine. It fetches through openConnection, falls back to a cached provisioning response on
 * non-400 server errors, saves the body it uses, and hands it to parseAndApplyAuthResponse. That
 * method may fire an analytics post and load radar status, then reports to the callback on the
 * main thread. isLogEnabled returns false until register has stored MapSdkOptions, so nothing logs
 * before then. The remaining methods add, replace and remove location layers on a MapboxViewport
 * by fixed layer and image ids.
 */
package com.weather.mapsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.auth.AuthResponse
import com.weather.mapsdk.models.auth.ErrorResponse
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.pref.ProvisioningSecureSharedPrefs
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.SingletonHolder
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.network.HttpClientOptions
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions
import com.weather.pangea.visual.add
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

// Define a class that is invoked from the companion object
class TWCMapSDK(internal val context: Context) {

    /**
     * The companion is the singleton factory, built from the Context constructor, and also holds
     * process-wide state. optionsHolder is written from IO coroutines and read from callers, so it
     * is a synchronized map. Each TWCOptions key maps to a differently typed object, so readers
     * cast with as?.
     */
    companion object : SingletonHolder<TWCMapSDK, Context>(::TWCMapSDK) {
        // Holds the options passed to the SDK
        internal val optionsHolder: MutableMap<TWCOptions, Any> = Collections.synchronizedMap(mutableMapOf())
        internal val httpClient = createHttpClient(
            client = OkHttpClient(),
            options = HttpClientOptions()
        )

        /**
         * A message is logged only when its level's currentLevel is at least the currentLevel of
         * the level in the registered MapSdkOptions; before register has stored options, every
         * level returns false.
         */
        fun isLogEnabled(logLevel: TWCLogLevel): Boolean {
            val mapSdkOptions = optionsHolder[TWCOptions.MapSdkOptions] as? MapSdkOptions

            return if(mapSdkOptions != null){
                logLevel.currentLevel >= mapSdkOptions.logLevel.currentLevel
            } else{
                false
            }
        }

        /**
         * True once a parse has stored MapOptions; the weatherData "false" path reports success
         * without storing them, so it leaves this result unchanged.
         */
        fun isAuthenticated(): Boolean {
            return optionsHolder[TWCOptions.MapOptions] is MapOptions
        }

        fun isWeatherDataAllowed(): Boolean {
            // Only the exact string "true" counts; null, absent MapOptions or any other text gives
            // false.
            return (optionsHolder[TWCOptions.MapOptions] as? MapOptions)?.weatherData == "true"
        }
    }

    /**
     * Blocking call, run on the IO coroutine launched by parseAndApplyAuthResponse. On HTTP 200 it
     * stores the parsed RadarStatusResponse under LocalRadarOptions. Any other status is turned
     * into an IOException so it joins network failures in one catch, which only logs and leaves
     * any earlier radar status in place.
     */
    internal fun loadRadarInfo(pangeaApiKey: String, mapId: String) {
        var conn: HttpURLConnection? = null
        try {
            // The base URL can be overridden with the mapsdk.config.url system property;
            // Uri.Builder percent-encodes the key and map id.
            val urlStr = Uri.parse(System.getProperty("mapsdk.config.url", "https://config.media.weather.com") + "/api/v1/radars/status?")
                .buildUpon()
                .appendQueryParameter("key", pangeaApiKey)
                .appendQueryParameter("map_id", mapId)
                .build()
                .toString()

            // openConnection has already followed redirects and sent the request, so responseCode
            // here belongs to the final location.
            conn = openConnection(urlStr)
            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val bufferedReader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseString = StringBuilder()
                var line: String?

                while (bufferedReader.readLine().also { line = it } != null) {
                    responseString.append(line)
                }

                val radarStatus = Gson().fromJson(responseString.toString(), RadarStatusResponse::class.java)

                optionsHolder[TWCOptions.LocalRadarOptions] = radarStatus
            } else {
                throw IOException("Failed: $responseCode")
            }

        } catch (e: IOException) {
            val errorMsg = "Failed: ${e.message}"
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: $errorMsg")
            }
        } finally {
            // Runs after success and failure alike; conn is still null if building the URL or
            // connecting threw first.
            conn?.disconnect()
        }
    }

    /**
     * Called from authenticateSDK with either a fresh or a cached body. Only the first feature and
     * its first settings entry are read. gen2Settings is null when any link in that chain is
     * missing, and that case ends in the missing-key failure below.
     */
    internal suspend fun parseAndApplyAuthResponse(
        responseBuffer: String,
        onTWCMapSDKAuthCallback: OnTWCMapSDKAuthCallback,
        apiKey: String,
        localRadarKey: String?
    ) {
        val gson = Gson()
        val authResponse = gson.fromJson(responseBuffer, AuthResponse::class.java)

        val feature = authResponse.features.firstOrNull()
        val setting = feature?.settings?.firstOrNull()
        val gen2Settings = setting?.gen2Settings

        // Analytics are sent only for a non-empty ampKey. The post runs in its own scope, so it
        // neither delays nor fails authentication. The service id falls back to the caller's API
        // key when the response carries none.
        gen2Settings?.ampKey?.let { ampKey ->
            if (ampKey.isNotEmpty()) {
                val serviceId = authResponse.serviceId?.toString() ?: apiKey
                postToAmplitudeAnalytics(
                    ampKey = ampKey,
                    serviceId = serviceId,
                    serviceName = authResponse.serviceName,
                    hasWeather = gen2Settings.weatherData
                )
            }
        }

        // Anything except the exact string "false" enters this branch, including null settings.
        if (gen2Settings?.weatherData != "false") {
            val hoursStr = gen2Settings?.cacheAgeHours
            // Missing cacheAgeHours gives 24, and 24 * 60 * 60 * 1000 = 86,400,000 ms. A
            // non-numeric string makes toInt throw, which propagates to the catch in
            // authenticateSDK and is reported through onAuthFailure.
            val hours = hoursStr?.toInt() ?: 24
            val expiryTimeInMillis = hours * 60 * 60 * 1000
            ProvisioningSecureSharedPrefs.setCacheExpiryTime(expiryTimeInMillis)

            val mapboxApiKey = gen2Settings?.mapboxKey
            if (gen2Settings != null && !mapboxApiKey.isNullOrEmpty()) {
                // Create and store map options
                val mapOptions = MapOptions.Builder(mapboxApiKey).apply {
                    setSunApiKey(gen2Settings.sunAPIKey)
                    setSunProductSet(gen2Settings.productSet)
                    setWeatherData(gen2Settings.weatherData)
                }.build()

                // Stored before the callback, so isAuthenticated and isWeatherDataAllowed already
                // reflect it when onAuthSuccess runs.
                optionsHolder[TWCOptions.MapOptions] = mapOptions

                // Load the local radar status when a radar key was given
                coroutineScope {
                    if (!localRadarKey.isNullOrEmpty()) {
                        // coroutineScope does not return until this child finishes, so the success
                        // callback below comes after the radar status is stored or its load has
                        // failed and been logged.
                        launch {
                            loadRadarInfo(apiKey, localRadarKey)
                        }
                    }
                }

                // Callback on success
                withContext(Dispatchers.Main) {
                    onTWCMapSDKAuthCallback.onAuthSuccess(mapOptions)
                }

                if (isLogEnabled(TWCLogLevel.Info)) {
                    Log.i("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: MapSDK Authentication Successful")
                }

            } else {
                // No MapOptions are stored or passed on here; the caller only receives the failure
                // text.
                withContext(Dispatchers.Main) {
                    val errorMessage = "Mapbox API Key is missing"
                    onTWCMapSDKAuthCallback.onAuthFailure("MapSDK Authentication Failed: $errorMessage")
                }
                if (isLogEnabled(TWCLogLevel.Error)) {
                    Log.e("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: MapSDK Authentication Failed: Missing MAPBOX API Key")
                }
            }
        }else{
            // With weatherData "false" the caller still gets onAuthSuccess, but with MapOptions
            // built from an empty key that are not stored in optionsHolder. The Toast must be
            // shown on the main thread, so it sits inside withContext.
            withContext(Dispatchers.Main) {
                onTWCMapSDKAuthCallback.onAuthSuccess(MapOptions.Builder("").build())
                Toast.makeText(context, context.getString(R.string.no_data_access), Toast.LENGTH_LONG).show()
            }
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e("MapSDKv2", "${TWCMapSDK::class.java.simpleName}: ${context.getString(R.string.no_data_access)}")
            }
        }
    }

    /**
     * Stores the options that isLogEnabled reads; a later call replaces the earlier ones.
     */
    fun register(mapSdkOptions: MapSdkOptions) {
        optionsHolder[TWCOptions.MapSdkOptions] = mapSdkOptions
    }

    /**
     * Returns at once; the work runs on a new IO coroutine, and every callback is switched to the
     * main thread. Prefs are initialised before launch because the coroutine reads and writes the
     * cached provisioning response.
     */
    internal fun authenticateSDK(
        apiKey: String,
        localRadarKey: String?,
        onTWCMapSDKAuthCallback: OnTWCMapSDKAuthCallback
    ) {
        val urlStr = System.getProperty("mapsdk.config.url", "https://config.media.weather.com") + "/api/v1/features?"
        var conn: HttpURLConnection? = null

        ProvisioningSecureSharedPrefs.init(context)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val urlStrWithParams = Uri.parse(urlStr)
                    .buildUpon()
                    .appendQueryParameter("key", apiKey)
                    .appendQueryParameter("type", "MobileMapSDK")
                    .build()
                    .toString()

                conn = openConnection(urlStrWithParams)
                val responseCode = conn!!.responseCode

                // A 2xx status uses the fresh body. A 400 reports failure and never uses the
                // cache. Any other status uses the cached provisioning response if one exists, and
                // otherwise reports failure. A cached body is saved again and parsed as if fresh.
                val responseBuffer: String = if (responseCode in 200..299) {
                        conn!!.inputStream.bufferedReader().use { it.readText() }

                } else {
                    val errorText = conn!!.errorStream?.bufferedReader()?.use { it.readText() } ?: ""

                    if (responseCode == 400) {
                        val gson = Gson()
                        val errorResponse = gson.fromJson(errorText, ErrorResponse::class.java)

                        // Like the other callback calls, this is switched to Main. If the body is
                        // empty, Gson returns null and the property access throws, so control lands
                        // in the catch below.
                        val error = errorResponse.error ?: "Invalid or Unauthorized API Key"
                        withContext(Dispatchers.Main) { onTWCMapSDKAuthCallback.onAuthFailure(error) }
                        val errMsg = "MapSDK Authentication Failed: $error"

                        if (isLogEnabled(TWCLogLevel.Error)) {
                            Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: $errMsg")
                        }
                        return@launch
                    } else {
                        // A server that answers with an error still lets a previously provisioned
                        // app start from the last saved response.
                        val savedResponse = ProvisioningSecureSharedPrefs.getProvisioningResponse()

                        if (savedResponse != null) {
                            savedResponse
                        } else {
                            val gson = Gson()
                            val errorResponse = gson.fromJson(errorText, ErrorResponse::class.java)

                            val error = errorResponse.error ?: "Unknown server error"
                            withContext(Dispatchers.Main) { onTWCMapSDKAuthCallback.onAuthFailure(error) }
                            val errMsg = "MapSDK Authentication Failed: $error"

                            if (isLogEnabled(TWCLogLevel.Error)) {
                                Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: $errMsg")
                            }
                            return@launch
                        }
                    }
                }

                // Saving happens before parsing; an exception thrown in parseAndApplyAuthResponse
                // is caught below and reported through onAuthFailure.
                ProvisioningSecureSharedPrefs.saveProvisioningResponse(responseBuffer)
                parseAndApplyAuthResponse(responseBuffer, onTWCMapSDKAuthCallback, apiKey, localRadarKey)

            } catch (e: Exception) {
                // Catches failures from the request, reading, Gson and parseAndApplyAuthResponse
                // alike. Unknown host and timeout map to a localized no-connection string; other
                // errors pass their own message, or a generic one when that is null.
                withContext(Dispatchers.Main) {
                    val message = when (e) {
                        is UnknownHostException, is SocketTimeoutException ->
                            context.getString(R.string.no_internet_server_not_available)
                        else -> e.message ?: "MapSDK Authentication Failed: Unexpected error occurred"
                    }
                    onTWCMapSDKAuthCallback.onAuthFailure(message)

                    if (isLogEnabled(TWCLogLevel.Error)) {
                        Log.e("MapSDKv2", "${CoroutineScope::class.java.simpleName}: $message")
                    }
                }
            } finally {
                // conn is captured from the enclosing function, so the connection made inside the
                // coroutine is closed here whether the attempt succeeded, returned early or threw.
                conn?.disconnect()
            }
        }
    }

    /**
     * Builds the current epoch milliseconds, an underscore, then the first eight characters of a
     * random UUID, which are the hex digits of its first group. The result serves as the per-event
     * insert_id.
     */
    private fun generateUniqueId(): String {
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString().take(8) // Get first 8 chars of UUID
        return "${timestamp}_${uuid}"
    }


    /**
     * device_id is a UUID generated once and kept in the secure prefs, so all events from one
     * install share it, while insert_id and time are new on each call. The body is an object with
     * api_key and an events array holding one event. org.json's put removes the key when the value
     * is null, so a null serviceName or hasWeather is left out of the JSON.
     */
    private fun getJsonBodyForAmplitude(ampKey: String, serviceId: String, serviceName: String?, hasWeather: String?): String {

        var uniqueId = ProvisioningSecureSharedPrefs.getUniqueIdForAmplitude()
        if(uniqueId.isNullOrEmpty()) {
            uniqueId = UUID.randomUUID().toString() // Generate and save Unique ID if not already created
            ProvisioningSecureSharedPrefs.saveUniqueIdForAmplitude(uniqueId)
        }
        val timestamp = System.currentTimeMillis()
        val insertId = generateUniqueId()

        val eventProperties = JSONObject().apply {
            put("service_id", serviceId)
            put("service_name", serviceName)
            put("pangea_version", "5.10.3")
            put("app_id", context.packageName) // Package name of the host app
            put("has_weather", hasWeather)
        }

        val event = JSONObject().apply {
            put("device_id", uniqueId)
            put("event_type", "map_load")
            put("time", timestamp)
            put("app_version", "6.4.1")
            put("platform", "Android")
            put("insert_id", insertId)
            put("event_properties", eventProperties)
        }

        return JSONObject().apply {
            put("api_key", ampKey)
            put("events", JSONArray().put(event))
        }.toString()
    }

    // Function to send the POST request to Amplitude
    private fun postToAmplitudeAnalytics(ampKey: String, serviceId: String, serviceName: String?, hasWeather: String?) {
        // Runs in its own IO scope and returns nothing to the caller. The outcome is only logged
        // at Info level, and exceptions are printed rather than passed back to authentication.
        CoroutineScope(Dispatchers.IO).launch {
            var conn: HttpURLConnection? = null
            try {
                // The base URL can be overridden with the mapsdk.analytics.url system property.
                val urlStr = Uri.parse(System.getProperty("mapsdk.analytics.url", "https://api2.amplitude.com") + "/2/httpapi").toString()
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection

                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }

                // Convert the JSON object to a byte array and write it to the connection
                val jsonBody = getJsonBodyForAmplitude(ampKey, serviceId, serviceName, hasWeather)
                // toByteArray encodes as UTF-8, matching the JSON content type. use closes the
                // stream after writing, and reading responseCode below completes the request.
                conn.outputStream.use {
                    stream -> stream.write(jsonBody.toByteArray())
                }

                // Get the response code to check the status of the request
                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i("MapSDKv2", "${CoroutineScope::class.java.simpleName}: Event registered")
                    }
                } else {
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i("MapSDKv2", "${CoroutineScope::class.java.simpleName}: Event not registered")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * Returns a connection whose response status has already been read. For 301, 302 and 303 it
     * reads Location, closes that connection and retries at the new address. Any other status,
     * success or error, is returned to the caller, who must disconnect it.
     */
    @Throws(IOException::class)
    internal fun openConnection(urlStr: String): HttpURLConnection {
        var location = urlStr

        while (true) {
            val conn = URL(location).openConnection() as HttpURLConnection

            return when (conn.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER -> {
                    location = conn.getHeaderField("Location")
                    conn.disconnect()
                    continue
                }
                else -> conn
            }
        }
    }

    /**
     * The bitmap is registered under puckUserLocationImage only when one is given; with null, the
     * marker style still points at that id and uses whatever image was registered there before. A
     * new static source and an OverlayLayer with id CustomLocationLayer are added, then change
     * fills the source with the single marker at currentLocation.
     */
    internal fun addCustomLocationLayer(mapView: MapboxViewport, currentLocation: GeoPoint, bitmap: Bitmap?) {
        if (bitmap != null) {
            mapView.images.add("puckUserLocationImage", Image(bitmap))
        }

        val imageStyleOptions = ImageStyleOptions().withSource("puckUserLocationImage")

        // Create an ImageMarker instance
        val imageMarker = ImageMarker(
            geoPoint = currentLocation,
            options = OverlayOptions().withStyle(ImageStyle(imageStyleOptions))
        )

        val locationData = setOf(imageMarker)
        val customLocationSource = StaticOverlaySource()
        val customLocationLayer = OverlayLayer(customLocationSource, "CustomLocationLayer")

        mapView.sources.add(customLocationSource.id, customLocationSource)
        mapView.layers.add(customLocationLayer.id, customLocationLayer)

        // Update the feature collection
        customLocationSource.change(locationData)
    }

    internal fun removeCustomLocationLayer(mapView: MapboxViewport) {
        mapView.layers.remove("CustomLocationLayer")
    }

    /**
     * When isNativePuckDisabled is true, the layer's own puck is turned on, using the bitmap
     * registered as puckImageName if one is given. When false, the puck is off and a blue accuracy
     * ring is drawn instead, with a 40% opaque fill and an opaque 2-wide stroke. Bearing is always
     * off. The layer is added under the fixed id LocationLayer, which
     * updateLocationLayerImageStyle and removeLocationLayer look up.
     */
    internal fun addLocationLayer(mapView: MapboxViewport, isNativePuckDisabled: Boolean, bitmap: Bitmap?) {
        val locationOptions = LocationLayerOptions()

        if (isNativePuckDisabled) {
            locationOptions.puckEnabled = true

            if (bitmap != null) {
                mapView.images.add("puckImageName", bitmap)
                val imageStyleOptions = ImageStyleOptions().withSource("puckImageName")
                locationOptions.puckImage = ImageStyle(imageStyleOptions)
            }
        } else {
            locationOptions.puckEnabled = false

            val fillStyleOptions = FillStyleOptions()
                .withColor(Color.BLUE)
                .withOpacity(0.4)
            val strokeStyleOptions = StrokeStyleOptions()
                .withColor(Color.BLUE)
                .withOpacity(1.0)
                .withWidth(2.0)
            locationOptions.accuracyRing = ShapeStyle(FillStyle(fillStyleOptions), StrokeStyle(strokeStyleOptions))
        }

        locationOptions.id = "LocationLayer"
        locationOptions.bearingEnabled = false
        val locationLayer = LocationLayer(locationOptions)
        mapView.layers.add("LocationLayer", locationLayer)
    }

    /**
     * Acts only on a LocationLayer with its puck on, as created by the true branch of
     * addLocationLayer, and swaps in the new bitmap by removing that layer and adding it again. A
     * layer drawing the accuracy ring instead is left unchanged.
     */
    internal fun updateLocationLayerImageStyle(mapView: MapboxViewport, bitmap: Bitmap) {
        val existingLayer = mapView.layers.get("LocationLayer")
        if (existingLayer is LocationLayer && existingLayer.puckEnabled) {
            removeLocationLayer(mapView)
            addLocationLayer(mapView, true, bitmap)
        }
    }

    internal fun removeLocationLayer(mapView: MapboxViewport) {
        mapView.layers.remove("LocationLayer")
    }
}
