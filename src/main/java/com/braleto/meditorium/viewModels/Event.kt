/*
 * Wraps a value so observers act on it only once; observeEvent routes each LiveData delivery
 * through callbackIfNotHandled.
 */
package com.braleto.meditorium.viewModels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set // Allow external read but not write

    fun callbackIfNotHandled(callback: (T)->Unit){
        if(!hasBeenHandled){
            // Set before the callback runs, so a repeat delivery, even one triggered inside the
            // callback, is skipped.
            hasBeenHandled = true
            callback(content)
        }
    }

    fun peekContent(): T = content
}

fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onEventUnhandledContent: (T) -> Unit) {
    observe(owner, Observer { it?.callbackIfNotHandled(onEventUnhandledContent) })
}
