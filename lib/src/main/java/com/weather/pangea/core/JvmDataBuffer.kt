/*
 * Copies a byte array into a big-endian direct buffer, flipped for reading, and wraps it as a
 * DataBuffer.
 */
package com.weather.pangea.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.toDataBuffer(): DataBuffer =
  ByteBuffer.allocateDirect(size).order(ByteOrder.BIG_ENDIAN).run {
    put(this@toDataBuffer)
    flip()
    DataBuffer(this)
  }
