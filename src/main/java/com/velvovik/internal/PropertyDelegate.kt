package com.velvovik.internal

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly, so it never keeps a context, view or manager alive.
 * Takes the first value itself or already in a [WeakReference].
 */
class PropertyDelegate<T>(initial: Any?) : ReadWriteProperty<Any?, T?> {
    /**
     * A WeakReference given is used as is; any other value is wrapped, and null leaves no
     * reference.
     */
    @Suppress("UNCHECKED_CAST")
    private var ref: WeakReference<T>? =
        initial as? WeakReference<T> ?: (initial as T?)?.let { WeakReference(it) }

    /**
     * Null once the value has been collected.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref?.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        ref = value?.let { WeakReference(it) }
    }
}
