package com.braleto.meditorium.security

import android.content.Context
import android.os.StatFs

/**
 * Shares its simple name with android.content.pm.PackageManager, so imports must name this one.
 */
object PackageManager {

    /** Free bytes on the volume where the app keeps its files. */
    fun getAvailableSpace(context: Context): Long = StatFs(context.filesDir.path).availableBytes
}
