package com.weather.mapsdk.container

/** The times an animation shows, in epoch milliseconds: forecast times, then observed times. */
data class AnimatorData(val predictedTimes: List<Long>, val observedTimes: List<Long>)
