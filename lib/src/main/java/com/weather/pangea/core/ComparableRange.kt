package com.weather.pangea.core

/** A range from [start] up to, but not including, [endExclusive]. */
data class ComparableRange<T : Comparable<T>>(val start: T, val endExclusive: T)
