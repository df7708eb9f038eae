package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Validity

/** Settings of a [SunFeatureSource]: the filter of its times and the validity of its features. */
class SunFeatureSourceOptions {
    /**
     * Both settings stay null until set. Each setter returns this same options object, so calls
     * can be chained.
     */
    internal var filter: ((List<DataTime>) -> List<DataTime>)? = null
    internal var validity: Validity? = null

    /** Offers only the times [filter] picks from those the server lists (newest first). */
    fun withFilter(filter: (List<DataTime>) -> List<DataTime>) = apply { this.filter = filter }

    /** Treats every feature as valid for [validity] around its time. */
    fun withValidity(validity: Validity) = apply { this.validity = validity }
}
