package com.weather.pangea.time

/** The storyboard of a new [Animator]: a single frame at its start time. */
internal val DEFAULT_STORYBOARD = listOf(FrameSpan(1, TimeSpan.ZERO))

/** How long an [Animator] shows each frame by default. */
internal val DEFAULT_PLAY_RATE = TimeSpan(milliseconds = 500)

/** How often an [Animator] slides its start time by default. */
internal val DEFAULT_SLIDING_RATE = TimeSpan(minutes = 1)
