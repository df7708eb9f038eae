package com.weather.mapsdk.props

/**
 * Map options granted by provisioning: the renderer's access key, the data key and product set,
 * and the weather data flag ("true" or "false", as sent).
 */
internal class MapOptions private constructor(
    val apiKey: String,
    val sunApiKey: String?,
    val sunProductSet: String?,
    val weatherData: String?,
) {
    /** Builds MapOptions for the renderer's access key [apiKey]. */
    class Builder(private val apiKey: String) {
        private var sunApiKey: String? = null
        private var sunProductSet: String? = null
        private var weatherData: String? = null

        /**
         * Each setter returns the builder so calls chain. A value that is never set stays null.
         */
        fun setSunApiKey(value: String?) = apply { sunApiKey = value }
        fun setSunProductSet(value: String?) = apply { sunProductSet = value }
        fun setWeatherData(value: String?) = apply { weatherData = value }
        /**
         * Each call builds new options from the values set so far, so build may be called again.
         */
        fun build() = MapOptions(apiKey, sunApiKey, sunProductSet, weatherData)
    }
}
