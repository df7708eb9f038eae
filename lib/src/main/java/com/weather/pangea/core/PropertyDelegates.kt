package com.weather.pangea.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Property delegates used across the engine. */
object PropertyDelegates {
    /** A property starting at [initial] that calls [onChange] each time a different value is set. */
    fun <T> onChanged(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // The initial value never calls onChange.
            private var value = initial

            override fun getValue(thisRef: Any?, property: KProperty<*>) = value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                // Values are compared with equals, so an equal value set again does not call
                // onChange.
                if (value != this.value) {
                    this.value = value
                    onChange(value)
                }
            }
        }
}
