package com.weather.mapsdk.enums

import com.weather.mapsdk.R

/**
 * Images of a local radar's sweep arm.
 *
 * @property resourceId the arm's bitmap drawable
 */
enum class SweepArmImageType(val resourceId: Int) {
    /**
     * Used only when no tint colour is given; white is also the fallback when no image type is
     * set.
     */
    WHITE(R.drawable.local_radar_sweep_arm_white),
    BLACK(R.drawable.local_radar_sweep_arm_black),
}
