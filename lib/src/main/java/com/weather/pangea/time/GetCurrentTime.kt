package com.weather.pangea.time

import kotlin.time.Instant

// Kept apart from [currentTime]: in one file its JVM getter would clash with this function.
/** Returns [currentTime]. */
fun getCurrentTime(): Instant = currentTime
