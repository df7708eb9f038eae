package com.weather.mapsdk.props

import com.weather.mapsdk.enums.TWCLogLevel

/**
 * Options a caller registers with the SDK.
 *
 * @property apiKey key of the provisioning (licence) request
 * @property localRadarKey map id for the local radar status; without it no radar status is loaded
 * @property logLevel lowest level that is logged
 */
class MapSdkOptions(
    val apiKey: String,
    val localRadarKey: String? = null,
    val logLevel: TWCLogLevel = TWCLogLevel.Error,
)
