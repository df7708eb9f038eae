package com.weather.pangea.data

/** Where a tile is in its load. */
enum class TileState { LOADING, LOADED, FAILED }
