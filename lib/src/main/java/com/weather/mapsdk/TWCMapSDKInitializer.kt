package com.weather.mapsdk

import android.content.Context

abstract class TWCMapSDKInitializer {
    companion object {
        /**
         * Index syntax, so a caller writes TWCMapSDKInitializer[context] to reach
         * TWCMapSDK.getInstance(context).
         */
        operator fun get(context: Context): TWCMapSDK {
            return TWCMapSDK.getInstance(context)
        }
    }
}
