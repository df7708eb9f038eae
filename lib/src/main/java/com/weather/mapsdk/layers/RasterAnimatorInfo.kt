package com.weather.mapsdk.layers

import com.weather.mapsdk.container.AnimatorInfo

/** The animator state a local radar layer publishes. */
typealias RasterAnimatorInfo = AnimatorInfo
