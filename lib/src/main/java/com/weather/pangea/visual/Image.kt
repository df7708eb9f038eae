package com.weather.pangea.visual

import android.graphics.Bitmap
import com.weather.pangea.map.ImageRegistry

/** An image that styles can refer to by the name it is registered under. */
class Image(val bitmap: Bitmap)

/** Registers [bitmap] under [name]. */
fun ImageRegistry.add(name: String, bitmap: Bitmap) = add(name, Image(bitmap))
