package com.weather.pangea.network

/** Queue order of requests: higher priorities run first. */
enum class Priority { HIGH, NORMAL, LOW }
