package com.weather.mapsdk.filter

import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.layer.feature.FeatureFilterer

/** Keeps the features that have a point inside [area]. */
internal class TWCMapSDKFeatureFilter(private val area: GeoCircle) : FeatureFilterer {
    /**
     * A feature is kept when any one point lies in the circle; a feature with no points is
     * dropped.
     */
    override fun filter(features: List<Feature>) = features.filter { it.geometry.any(area::contains) }
}
