package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan

/** A value [rawValue] reached [timeSpan] after the previous key frame (or the start). */
data class KeyFrame(val timeSpan: TimeSpan, val rawValue: Double)
