package com.weather.pangea.source.feature

/** Which times a feature fetch covers: the closest time (TIMED), every valid time (RANGED), or the closest time with duplicates dropped (MIXED). */
enum class FeatureTimeMode { TIMED, RANGED, MIXED }
