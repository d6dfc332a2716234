/*
 * Maps a chapter name to its drawable, or to null when the name is unknown.
 */
package com.braleto.meditorium.util

import com.braleto.meditorium.R

object ChapterImageUtil {

    fun getChapterResource(chapter: String): Int? = when (chapter) {
        "angio" -> R.drawable.angio
        else -> null
    }
}
