package com.weather.pangea.geography

/** How tile rows are numbered: WMTS counts from the north edge, TMS from the south edge. */
enum class TileScheme { WMTS, TMS }
