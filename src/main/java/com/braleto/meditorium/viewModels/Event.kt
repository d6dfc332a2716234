package com.braleto.meditorium.viewModels

/**
 * Wraps a one-shot value so each event is delivered only once, even when an observer
 * re-subscribes.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set // Allow external read but not write

    fun callbackIfNotHandled(callback: (T)->Unit){
        if(!hasBeenHandled){
            hasBeenHandled = true
            callback(content)
        }
    }

    fun peekContent(): T = content
}
