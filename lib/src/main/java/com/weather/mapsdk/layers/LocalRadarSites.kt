package com.weather.mapsdk.layers

import android.util.Log
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.models.radar.LocalRadar
import com.weather.mapsdk.models.radar.LocalRadarData

/**
 * Builds the radar data of the site [siteId] from its radars/status entry, loads its map icon and
 * adds it to [layer], which puts the site on the map; the site is activated once its sources are
 * ready.
 */
internal suspend fun addLocalRadarSite(radar: LocalRadar, layer: TWCMapSDKLocalRadarLayer, siteId: String) {
    val radarData = layer.updateAdditionProperties(LocalRadarData(radar))
    layer.listOfLocalRadarData.add(radarData)
    layer.handleSourceReadiness()
}

/** The online site in view closest to the map centre, or null when there is none. */
internal fun findSmartRadarLayer(layer: TWCMapSDKLocalRadarLayer): LocalRadarLayer? = layer.onCameraIdle()

/**
 * Activates [active] and turns off the site active before it; with no site in view the current
 * site is turned off and national radar ("radar") takes over: its animation is configured.
 */
internal fun updateSmartRadarLayer(active: LocalRadarLayer?, hasActiveSite: Boolean, layer: TWCMapSDKLocalRadarLayer) {
    // The lookup runs only when a site is marked active. An id missing from the map gives null, so
    // nothing is turned off.
    val current = if (hasActiveSite) layer.localRadarLayers[layer.activeRadarSiteId] else null
    if (active == null) {
        current?.isActive = false
        // When national radar is already in use, returning here skips configuring the animator
        // again on each call with no site in view.
        if (layer.activeRadarSiteId == "radar") return
        layer.activeRadarSiteId = "radar"
        layer.reconfigureAnimator(layer.animationMode)
    } else {
        // Only a different site is turned off, so a site chosen again while active is not switched
        // off.
        if (current != active) current?.isActive = false
        layer.activateLocalRadar(active)
    }
}

/** Logs [message] as an error of [clazz] when error logging is enabled. */
internal fun TWCMapSDK.Companion.printError(clazz: Class<*>, message: String) {
    if (isLogEnabled(TWCLogLevel.Error)) Log.e("MapSDKv2", "${clazz.simpleName}: $message")
}
