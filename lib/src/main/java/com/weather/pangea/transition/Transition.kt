package com.weather.pangea.transition

/** A value animated over time on the main thread. */
interface Transition {
    /** Whether it is running. */
    val isPlaying: Boolean
    /** Whether it starts over after its last key frame instead of stopping. */
    var loopingEnabled: Boolean

    /** Runs it from the beginning. */
    fun start()

    /** Halts it where it is. */
    fun stop()

    /** Runs it on from where it was halted. */
    fun resume()
}
