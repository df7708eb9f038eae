package com.weather.pangea.layer.feature

import com.weather.pangea.data.Feature
import java.util.UUID

/** Gives the visual style a feature is drawn with (e.g. an ImageStyle for a point, a ShapeStyle for an area), or null to leave it out. */
fun interface FeatureStyler {
    fun style(feature: Feature): Any?
}

/** Picks the features a layer keeps from those its source fetched. */
fun interface FeatureFilterer {
    /**
     * The result is taken as is; an empty list hides every feature.
     */
    fun filter(features: List<Feature>): List<Feature>
}

/** Settings of a [FeatureLayer]; each `with` sets a value and returns these options. */
class FeatureLayerOptions {
    /**
     * Animated by default, so the layer follows the animator's time.
     */
    internal var isAnimate = true
    /**
     * Each options object gets a random id unless withId replaces it, so separate options give
     * distinct ids by default.
     */
    internal var id = UUID.randomUUID().toString()
    internal var featureStyler: FeatureStyler? = null
    internal var featureFilterer: FeatureFilterer? = null

    /** Whether the layer shows the animator's time (else the current time). */
    fun withIsAnimate(isAnimate: Boolean) = apply { this.isAnimate = isAnimate }

    fun withId(id: String) = apply { this.id = id }

    fun withFeatureStyler(featureStyler: FeatureStyler?) = apply { this.featureStyler = featureStyler }

    fun withFeatureFilterer(featureFilterer: FeatureFilterer?) = apply { this.featureFilterer = featureFilterer }
}
