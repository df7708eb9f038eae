package com.weather.pangea.core

import android.util.Log

/** How important a log message is, with its Android log [priority]. */
enum class Severity(val priority: Int) {
    /**
     * The priority is passed to Log.println as it is.
     */
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
}
