package com.weather.mapsdk.enums

/** The animator event that produced an AnimatorInfo. */
enum class AnimatorInfoStateSourceType {
    /**
     * Set each time attach builds the first state from the animator, before any of its event
     * handlers fire.
     */
    ATTACH,
    TIME_CHANGED,
    FRAME_CHANGED,
    LENGTH_CHANGED,
    STARTED,
    STOPPED,
    /**
     * EMPTY is the default of a fresh AnimatorInfo and is also reported for dwell-rate changes.
     */
    EMPTY,
}
