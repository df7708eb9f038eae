package com.weather.pangea.time

import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/** The settings of an [Animator]; see its constructor for each one. */
class AnimatorOptions(
    val dwellRate: TimeSpan? = null,
    val frame: Int = 1,
    val loopingEnabled: Boolean = true,
    val playRate: TimeSpan? = null,
    val slidingEnabled: Boolean = true,
    val slidingRate: TimeSpan? = null,
    val startTime: Instant? = null,
    val storyBoard: List<FrameSpan>? = null,
    val coroutineContext: CoroutineContext? = null,
    val systemRefreshFlow: Flow<*>? = null,
    val tweeningEnabled: Boolean = false,
    val tweeningRate: TimeSpan? = null,
    val frameTween: Double = frame.toDouble(),
)
