/*
 * Offers shortcuts for the player screen that forward each call, with the same parameters and
 * defaults, to the global actions in NavGraphDirections. The private constructor leaves the
 * companion functions as the only entry points.
 */
package com.braleto.meditorium.fragments

import androidx.navigation.NavDirections
import com.braleto.meditorium.NavGraphDirections

class PlayerFragmentDirections private constructor() {
  companion object {
    fun actionGlobalCustomListFragmentAllChapters(type: String = "all_chapters",
        name: String = "angio"): NavDirections = NavGraphDirections.actionGlobalCustomListFragmentAllChapters(type,
        name)

    fun actionGlobalCustomListFragmentSingleChapter(type: String = "chapter", name: String =
        "angio"): NavDirections = NavGraphDirections.actionGlobalCustomListFragmentSingleChapter(type,
        name)

    /**
     * chapter, disease and diseaseList have no defaults and must be passed explicitly, even when
     * null.
     */
    fun actionGlobalPlayerFragment(chapter: String?, disease: String?, diseaseList: Array<String>?,
        startTrackNumber: Int = 0, shouldResetPlayer: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalPlayerFragment(chapter, disease, diseaseList,
        startTrackNumber, shouldResetPlayer)
  }
}
