package com.weather.mapsdk.models.auth

/** The provisioning response of the features endpoint, read with Gson. */
internal data class AuthResponse(
    val features: List<Feature> = emptyList(),
    val serviceId: String? = null,
    val serviceName: String? = null,
) {
    /** A provisioned feature. */
    data class Feature(val settings: List<Setting>? = null)

    /** Settings of a feature. */
    data class Setting(val gen2Settings: Gen2Settings? = null)

    /** Keys and flags of the map SDK; the flags and the cache age are strings, as sent. */
    data class Gen2Settings(
        val ampKey: String? = null,
        val weatherData: String? = null,
        val cacheAgeHours: String? = null,
        val mapboxKey: String? = null,
        val sunAPIKey: String? = null,
        val productSet: String? = null,
    )
}
