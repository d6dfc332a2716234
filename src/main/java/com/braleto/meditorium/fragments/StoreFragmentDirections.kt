/*
 * Offers the store screen the same forwarding shortcuts to the global actions in
 * NavGraphDirections, with identical parameters and defaults. Because the constructor is private,
 * callers use only the companion functions.
 */
package com.braleto.meditorium.fragments

import androidx.navigation.NavDirections
import com.braleto.meditorium.NavGraphDirections

class StoreFragmentDirections private constructor() {
  companion object {
    fun actionGlobalCustomListFragmentAllChapters(type: String = "all_chapters",
        name: String = "angio"): NavDirections = NavGraphDirections.actionGlobalCustomListFragmentAllChapters(type,
        name)

    fun actionGlobalCustomListFragmentSingleChapter(type: String = "chapter", name: String =
        "angio"): NavDirections = NavGraphDirections.actionGlobalCustomListFragmentSingleChapter(type,
        name)

    /**
     * Only startTrackNumber and shouldResetPlayer may be omitted, defaulting to 0 and false.
     */
    fun actionGlobalPlayerFragment(chapter: String?, disease: String?, diseaseList: Array<String>?,
        startTrackNumber: Int = 0, shouldResetPlayer: Boolean = false): NavDirections =
        NavGraphDirections.actionGlobalPlayerFragment(chapter, disease, diseaseList,
        startTrackNumber, shouldResetPlayer)
  }
}
