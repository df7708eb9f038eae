package com.weather.mapsdk.container

import com.weather.mapsdk.enums.AnimatorInfoStateSourceType

/**
 * State of an animation: the shown time as text and in epoch milliseconds, the frame among the
 * data frames, progress (0 to 1), playback, the dwell time and the event that produced it.
 */
data class AnimatorInfo(
    val timeText: String = "",
    val time: Long = 0L,
    val frameNumber: Int = 0,
    val frameCount: Int = 0,
    val progress: Float = 0f,
    val isPlaying: Boolean = false,
    val dwellMillis: Long = 0L,
    val sourceType: AnimatorInfoStateSourceType = AnimatorInfoStateSourceType.EMPTY,
)
