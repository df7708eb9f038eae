package com.weather.pangea.core

/** Holds resources or subscriptions until [dispose] releases them. */
interface Disposable {
    /** Releases what this object holds; later calls do nothing. */
    fun dispose()

    /** Whether [dispose] has been called. */
    val isDisposed: Boolean
}

/** A [Disposable] that holds nothing. */
object EmptyDisposable : Disposable {
    override fun dispose() = Unit

    /**
     * Always true, because there is nothing to release.
     */
    override val isDisposed: Boolean
        get() = true
}

/** A [Disposable] that runs [onDispose] on its first [dispose]. */
class SimpleDisposable(private val onDispose: () -> Unit) : Disposable {
    override var isDisposed = false
        private set

    override fun dispose() {
        if (!isDisposed) {
            // The flag is set before onDispose, so a dispose called from inside the callback does
            // nothing.
            isDisposed = true
            onDispose()
        }
    }
}

/** A bag of [Disposable]s that are disposed together. */
class CompositeDisposable : Disposable {
    private val disposables = mutableListOf<Disposable>()

    override var isDisposed = false
        private set

    /** Adds [disposable] to the bag; once the bag is disposed, it is disposed at once. */
    operator fun plusAssign(disposable: Disposable) = when {
        // A bag that is already disposed disposes newcomers at once instead of holding them.
        isDisposed -> disposable.dispose()
        else -> disposables += disposable
    }

    override fun dispose() {
        // The list is cleared afterwards, so a second dispose reaches no member again.
        isDisposed = true
        disposables.forEach { it.dispose() }
        disposables.clear()
    }
}

/** Something that can be switched on and off and finally disposed. */
interface Activatable {
    /** Switches this object on. */
    fun activate()

    /** Switches this object off. */
    fun deactivate()

    /** Releases this object for good. */
    fun dispose()

    /** Whether [dispose] has been called. */
    fun isDisposed(): Boolean
}
