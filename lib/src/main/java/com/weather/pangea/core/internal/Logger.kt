package com.weather.pangea.core.internal

import android.util.Log
import com.weather.pangea.core.Severity

/** The engine's logger, writing to the Android log. */
internal object Logger {
    /** Logs the error [t] under [tag] with the given [message]. */
    fun e(t: Throwable, tag: String, message: () -> String) {
        // The message lambda is always evaluated.
        Log.e(tag, message(), t)
    }

    /** Logs, at [severity] under [tag], the text that [build] adds with unary plus. */
    fun withLayerContext(severity: Severity, tag: String, build: MessageBuilder.() -> Unit) {
        // The builder runs on every call, whatever the severity.
        Log.println(severity.priority, tag, MessageBuilder().apply(build).text.toString())
    }

    /** Collects the parts of a log message. */
    class MessageBuilder {
        internal val text = StringBuilder()

        /** Appends this string to the message; `+"a" + "b"` appends both. */
        operator fun String.unaryPlus() = this@MessageBuilder + this

        /** Appends [part] to the message. */
        operator fun plus(part: String) = apply { text.append(part) }
    }
}
