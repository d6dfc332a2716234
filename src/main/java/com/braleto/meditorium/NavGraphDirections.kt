/*
 * Builds the NavDirections for three global navigation actions. Each companion factory wraps its
 * arguments in a private data class. That class reports a fixed action id and packs its fields
 * into a fresh Bundle, using keys that match the parameter names. Callers only ever see the
 * NavDirections interface, and the private constructor leaves the companion functions as the only
 * way in.
 */
package com.braleto.meditorium

import android.os.Bundle
import androidx.navigation.NavDirections

class NavGraphDirections private constructor() {
  companion object {
    /**
     * With no arguments, this targets type "all_chapters" and name "angio".
     */
    fun actionGlobalCustomListFragmentAllChapters(
      type: String = "all_chapters",
      name: String = "angio"
    ): NavDirections = ActionGlobalCustomListFragmentAllChapters(type, name)

    fun actionGlobalCustomListFragmentSingleChapter(
      type: String = "chapter",
      name: String = "angio"
    ): NavDirections = ActionGlobalCustomListFragmentSingleChapter(type, name)

    fun actionGlobalPlayerFragment(
      chapter: String?,
      disease: String?,
      diseaseList: Array<String>?,
      startTrackNumber: Int = 0,
      shouldResetPlayer: Boolean = false
    ): NavDirections = ActionGlobalPlayerFragment(chapter, disease, diseaseList,
        startTrackNumber, shouldResetPlayer)
  }

  /**
   * As a data class, two instances with equal type and name compare equal.
   */
  private data class ActionGlobalCustomListFragmentAllChapters(
    val type: String = "all_chapters",
    val name: String = "angio"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_global_customListFragmentAllChapters

    /**
     * A new Bundle is built on every call, so changing a returned Bundle never affects the stored
     * fields.
     */
    override fun getArguments(): Bundle = Bundle().apply {
      this.putString("type", this@ActionGlobalCustomListFragmentAllChapters.type)
      this.putString("name", this@ActionGlobalCustomListFragmentAllChapters.name)
    }
  }

  private data class ActionGlobalCustomListFragmentSingleChapter(
    val type: String = "chapter",
    val name: String = "angio"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_global_customListFragmentSingleChapter

    override fun getArguments(): Bundle = Bundle().apply {
      this.putString("type", this@ActionGlobalCustomListFragmentSingleChapter.type)
      this.putString("name", this@ActionGlobalCustomListFragmentSingleChapter.name)
    }
  }

  /**
   * Null chapter, disease or diseaseList values are still written under their keys, so every key
   * is present in the Bundle.
   */
  private data class ActionGlobalPlayerFragment(
    val chapter: String?,
    val disease: String?,
    val diseaseList: Array<String>?,
    val startTrackNumber: Int = 0,
    val shouldResetPlayer: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_global_playerFragment

    @Suppress("UNCHECKED_CAST")
    override fun getArguments(): Bundle = Bundle().apply {
      this.putString("chapter", this@ActionGlobalPlayerFragment.chapter)
      this.putString("disease", this@ActionGlobalPlayerFragment.disease)
      this.putStringArray("diseaseList", this@ActionGlobalPlayerFragment.diseaseList)
      this.putInt("startTrackNumber", this@ActionGlobalPlayerFragment.startTrackNumber)
      this.putBoolean("shouldResetPlayer", this@ActionGlobalPlayerFragment.shouldResetPlayer)
    }
  }
}
