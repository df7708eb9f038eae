package com.weather.pangea.map

import com.weather.pangea.time.TimeSpan

/** How a camera change is animated: over [duration], animating [zoom] and [geocenter]; [essential] moves run even when motion is reduced, [interruptable] ones yield to gestures. */
data class AnimationOptions(
    val duration: TimeSpan,
    val zoom: Boolean = true,
    val geocenter: Boolean = true,
    val essential: Boolean = false,
    val interruptable: Boolean = true,
)
