package com.braleto.meditorium.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.retryWhen

/**
 * With the defaults, attempts 0, 1, 2 give delays of 1000, 2000 and 4000.
 */
const val RETRY_INITIAL_DELAY = 1000f
const val RETRY_FACTOR = 2f

// Passes the exponentially growing delay (initialDelay * retryFactor^attempt) to the predicate.
fun <T> Flow<T>.retryWhen(
    initialDelay: Float = RETRY_INITIAL_DELAY,
    retryFactor: Float = RETRY_FACTOR,
    predicate: suspend FlowCollector<T>.(cause: Throwable, attempt: Long, nextDelay: Long) -> Boolean
): Flow<T> = retryWhen { cause, attempt -> predicate(cause, attempt, (initialDelay * Math.pow(retryFactor.toDouble(), attempt.toFloat().toDouble()).toFloat()).toLong()) }
