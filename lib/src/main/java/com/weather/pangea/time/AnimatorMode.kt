/*
 * Contract an animator uses to start, abort, preview, retime and dispose a playback strategy.
 */
package com.weather.pangea.time

internal interface AnimatorMode {

    val isAnimationActive: Boolean
    val isAnimatingMode: Boolean

    fun start()

    fun abort(postAbortAction: () -> Unit)

    fun dispose()

    fun findNextFrame(): FramePreview?

    fun enableTweening(enabled: Boolean)
}
