package com.weather.pangea.core

/** The direction a value is rounded in. */
enum class Round { DOWN, UP, NEAREST }
