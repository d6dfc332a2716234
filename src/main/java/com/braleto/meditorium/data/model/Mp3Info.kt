/*
 * Serializable pair of a chapter name and an mp3 file name.
 */
package com.braleto.meditorium.data.model

import java.io.Serializable

data class Mp3Info(val chapter: String?, val fileName: String?) : Serializable
