/*
 * Creates the shared event bus when the app starts and holds an IO scope whose SupervisorJob keeps
 * one failed child from cancelling the rest.
 */
package com.braleto.meditorium.app

import android.app.Application
import com.squareup.otto.Bus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Meditorium : Application() {

    val applicationIOScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        bus = Bus()
    }

    companion object {
        var bus: Bus? = null
    }
}
