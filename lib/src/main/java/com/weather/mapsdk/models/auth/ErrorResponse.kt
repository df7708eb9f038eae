package com.weather.mapsdk.models.auth

/** The error body of a refused provisioning request, read with Gson. */
internal data class ErrorResponse(val error: String? = null)
