/*
 * Holds the five navigation arguments for the player screen and converts them to and from a Bundle
 * or a SavedStateHandle under the same string keys. The to* methods write every field, and the
 * matching from* factories read them back. Reading fails with IllegalArgumentException when the
 * chapter, disease or diseaseList key is absent, while an absent startTrackNumber or
 * shouldResetPlayer falls back to 0 or false. Writer and reader must agree on each key string, so
 * renaming a key in only one place makes every round trip fail or lose that value.
 */
package com.braleto.meditorium.fragments

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * As a data class property, diseaseList takes part in the generated equals and hashCode through
 * the array's own equals, which compares references rather than element contents.
 */
data class PlayerFragmentArgs(
    val chapter: String?,
    val disease: String?,
    val diseaseList: Array<String>?,
    val startTrackNumber: Int = 0,
    val shouldResetPlayer: Boolean = false
) : NavArgs {
    /**
     * Puts all five keys even when a nullable field is null, so fromBundle still finds the key
     * present and restores null instead of throwing.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("chapter", this.chapter)
        result.putString("disease", this.disease)
        result.putStringArray("diseaseList", this.diseaseList)
        result.putInt("startTrackNumber", this.startTrackNumber)
        result.putBoolean("shouldResetPlayer", this.shouldResetPlayer)
        return result
    }

    /**
     * Uses the same keys as toBundle, so fromSavedStateHandle can restore every field, including
     * nulls stored under present keys.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("chapter", this.chapter)
        result.set("disease", this.disease)
        result.set("diseaseList", this.diseaseList)
        result.set("startTrackNumber", this.startTrackNumber)
        result.set("shouldResetPlayer", this.shouldResetPlayer)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PlayerFragmentArgs {
            // The class loader is set before any read so that the bundle's contents can be
            // unparcelled with this app's classes.
            bundle.setClassLoader(PlayerFragmentArgs::class.java.classLoader)
            // Only the key's presence is required: a key stored with a null value yields a null
            // chapter rather than an exception.
            val __chapter : String?
            if (bundle.containsKey("chapter")) {
                __chapter = bundle.getString("chapter")
            } else {
                throw IllegalArgumentException("Required argument \"chapter\" is missing and does not have an android:defaultValue")
            }
            val __disease : String?
            if (bundle.containsKey("disease")) {
                __disease = bundle.getString("disease")
            } else {
                throw IllegalArgumentException("Required argument \"disease\" is missing and does not have an android:defaultValue")
            }
            val __diseaseList : Array<String>?
            if (bundle.containsKey("diseaseList")) {
                __diseaseList = bundle.getStringArray("diseaseList")
            } else {
                throw IllegalArgumentException("Required argument \"diseaseList\" is missing and does not have an android:defaultValue")
            }
            // An absent key falls back to the constructor's default, so a bundle holding only
            // chapter, disease and diseaseList gives startTrackNumber 0 and shouldResetPlayer
            // false.
            val __startTrackNumber : Int
            if (bundle.containsKey("startTrackNumber")) {
                __startTrackNumber = bundle.getInt("startTrackNumber")
            } else {
                __startTrackNumber = 0
            }
            val __shouldResetPlayer : Boolean
            if (bundle.containsKey("shouldResetPlayer")) {
                __shouldResetPlayer = bundle.getBoolean("shouldResetPlayer")
            } else {
                __shouldResetPlayer = false
            }
            return PlayerFragmentArgs(__chapter, __disease, __diseaseList, __startTrackNumber, __shouldResetPlayer)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PlayerFragmentArgs {
            // Unlike fromBundle, this path needs no class loader, because values are read from the
            // handle's map by key.
            val __chapter : String?
            if (savedStateHandle.contains("chapter")) {
                __chapter = savedStateHandle["chapter"]
            } else {
                throw IllegalArgumentException("Required argument \"chapter\" is missing and does not have an android:defaultValue")
            }
            val __disease : String?
            if (savedStateHandle.contains("disease")) {
                __disease = savedStateHandle["disease"]
            } else {
                throw IllegalArgumentException("Required argument \"disease\" is missing and does not have an android:defaultValue")
            }
            val __diseaseList : Array<String>?
            if (savedStateHandle.contains("diseaseList")) {
                __diseaseList = savedStateHandle["diseaseList"]
            } else {
                throw IllegalArgumentException("Required argument \"diseaseList\" is missing and does not have an android:defaultValue")
            }
            // Declared nullable because the handle returns a nullable value, but a present key
            // mapped to null is rejected since the constructor takes a non-null Int.
            val __startTrackNumber : Int?
            if (savedStateHandle.contains("startTrackNumber")) {
                __startTrackNumber = savedStateHandle["startTrackNumber"]
                if (__startTrackNumber == null) {
                    throw IllegalArgumentException("Argument \"startTrackNumber\" of type integer does not support null values")
                }
            } else {
                __startTrackNumber = 0
            }
            // Same rule as startTrackNumber: absent gives false, present but null throws, present
            // true or false is kept.
            val __shouldResetPlayer : Boolean?
            if (savedStateHandle.contains("shouldResetPlayer")) {
                __shouldResetPlayer = savedStateHandle["shouldResetPlayer"]
                if (__shouldResetPlayer == null) {
                    throw IllegalArgumentException("Argument \"shouldResetPlayer\" of type boolean does not support null values")
                }
            } else {
                __shouldResetPlayer = false
            }
            return PlayerFragmentArgs(__chapter, __disease, __diseaseList, __startTrackNumber, __shouldResetPlayer)
        }
    }
}
