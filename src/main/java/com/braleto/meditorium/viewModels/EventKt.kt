@file:JvmName("EventKt")

package com.braleto.meditorium.viewModels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The handler runs at most once per Event, so redelivery on configuration change doesn't repeat
 * it.
 */
fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onEventUnhandledContent: (T) -> Unit) {
    observe(owner, Observer { it?.callbackIfNotHandled(onEventUnhandledContent) })
}
