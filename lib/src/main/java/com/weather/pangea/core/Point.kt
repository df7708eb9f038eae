package com.weather.pangea.core

/** A point in screen or pixel space. */
data class Point(val x: Double, val y: Double)
