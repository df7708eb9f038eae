package com.weather.pangea.geography

/** Mean earth radius used by the great-circle maths. */
internal const val EARTH_RADIUS_METERS = 6_371_008.8

/** A length along the earth's surface. */
@JvmInline
value class Distance(val meters: Double)

/** A distance of [kilometers] km. */
fun fromKilometers(kilometers: Double) = Distance(kilometers * 1000)

/** This number as a distance in miles. */
fun Double.toMiles() = Distance(this * 1609.344)
