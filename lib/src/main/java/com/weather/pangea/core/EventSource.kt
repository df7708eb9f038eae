package com.weather.pangea.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A source of events of type [T] that observers subscribe to. */
interface EventSource<T> {
    /** Calls [observer] with each later event until the returned [Disposable] is disposed. */
    fun subscribe(observer: (T) -> Unit): Disposable

    /** Subscribes [observer] for the life of this source. */
    operator fun plusAssign(observer: (T) -> Unit) {
        // The Disposable is dropped, so this observer is removed only when the source completes.
        subscribe(observer)
    }

    /** A view of this source that skips an event equal to the one before it. */
    fun uniqueUntilChanged(): EventSource<T> = DerivedEventSource { observer ->
        var last: Any? = NoEvent
        // Each subscriber has its own last value. The first event always passes because NoEvent
        // equals no event.
        subscribe {
            if (it != last) {
                last = it
                observer(it)
            }
        }
    }
}

/** An [EventSource] whose owner fires and ends it. */
interface TriggerableEventSource<T> : EventSource<T> {
    /** Passes [value] to every current observer. */
    fun trigger(value: T)

    /** Ends the source: observers are dropped and later triggers do nothing. */
    fun complete()
}

/** Creates a new [TriggerableEventSource]. */
fun <T> createEventSource(): TriggerableEventSource<T> = SubjectEventSource()

/** An [EventSource] that fires whenever this source or [other] fires. */
fun EventSource<*>.mergeWith(other: EventSource<*>): EventSource<Any?> =
    DerivedEventSource { observer ->
        CompositeDisposable().apply {
            // One observer receives both sources' events. Disposing the composite ends both
            // subscriptions.
            this += this@mergeWith.subscribe(observer)
            this += other.subscribe(observer)
        }
    }

/**
 * A property backed by [source]: a set value is checked by [validate] (also [initial]) and, when
 * it differs from the current one, stored and triggered on [source].
 */
fun <T> event(
    source: TriggerableEventSource<T>,
    initial: T,
    validate: (T) -> Unit = {},
): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    // The initial value is validated too. If validate throws, nothing is stored.
    private var value = initial.also(validate)

    override fun getValue(thisRef: Any?, property: KProperty<*>) = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        validate(value)
        // Setting an equal value neither stores nor triggers.
        if (value != this.value) {
            this.value = value
            source.trigger(value)
        }
    }
}

/** An [event] property whose value may be null. */
fun <T : Any> optionalEvent(
    source: TriggerableEventSource<T?>,
    initial: T?,
    validate: (T?) -> Unit = {},
): ReadWriteProperty<Any?, T?> = event(source, initial, validate)

private class SubjectEventSource<T> : TriggerableEventSource<T> {
    // Copy-on-write lets observers subscribe or dispose during a trigger. The change applies from
    // the next trigger.
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()
    private var completed = false

    override fun subscribe(observer: (T) -> Unit): Disposable {
        // After complete, the observer is never called and gets a Disposable that does nothing.
        if (completed) return EmptyDisposable
        // A wrapper per subscription, so the same lambda subscribed twice is removed once.
        val entry: (T) -> Unit = { observer(it) }
        observers += entry
        return SimpleDisposable { observers -= entry }
    }

    // Runs on the caller's thread, in subscription order.
    override fun trigger(value: T) = observers.forEach { it(value) }

    override fun complete() {
        completed = true
        observers.clear()
    }
}

private class DerivedEventSource<T>(
    private val onSubscribe: ((T) -> Unit) -> Disposable,
) : EventSource<T> {
    /**
     * Each subscribe runs onSubscribe anew, so every observer has its own upstream subscriptions.
     */
    override fun subscribe(observer: (T) -> Unit) = onSubscribe(observer)
}

/** Marks "no event yet" for [EventSource.uniqueUntilChanged]. */
private object NoEvent
