package com.weather.mapsdk.utils

/** Holds one instance, created from the argument of the first getInstance call. */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    /**
     * Volatile lets the unlocked read see a fully built instance.
     */
    @Volatile
    private var instance: T? = null

    /** The instance, created on the first call. */
    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        // The check is repeated under the lock, so racing first calls create one instance.
        // Arguments of later calls are ignored.
        instance ?: creator(arg).also { instance = it }
    }
}
