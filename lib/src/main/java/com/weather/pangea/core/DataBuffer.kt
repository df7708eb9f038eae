package com.weather.pangea.core

import java.nio.ByteBuffer

/** Binary data, such as a downloaded body, held in [buffer]. */
class DataBuffer(val buffer: ByteBuffer)
