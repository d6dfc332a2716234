/*
 * Checks the navigation graph in a running MainActivity. Its actions must lead to the expected
 * destinations with their fixed arguments, and PlayerFragmentArgs must enforce its required keys
 * and defaults when read from a Bundle or a SavedStateHandle.
 */
package com.braleto.meditorium

import android.os.Bundle
import androidx.navigation.Navigation
import com.braleto.meditorium.activities.MainActivity
import com.braleto.meditorium.fragments.PlayerFragmentArgs
import com.braleto.meditorium.fragments.PlayerFragmentDirections
import com.braleto.meditorium.fragments.StoreFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun directionsCarryTheGraphsActionsAndArguments() {
        // setup() runs the activity through resume, so the nav host fragment and its graph exist
        // before the lookup.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val graph = Navigation.findNavController(activity, R.id.nav_host_fragment).graph
        val player = StoreFragmentDirections.actionGlobalPlayerFragment("angio", null, arrayOf("stroke"))
        val all = PlayerFragmentDirections.actionGlobalCustomListFragmentAllChapters()
        val single = NavGraphDirections.actionGlobalCustomListFragmentSingleChapter()
        assertEquals(R.id.storeFragment, graph.startDestination)
        assertEquals(R.id.playerFragment, graph.getAction(player.actionId)!!.destinationId)
        // The destination and both string arguments are compared as one list, so a failure shows
        // all three values together.
        assertEquals(listOf(R.id.customListFragment, "all_chapters", "angio"),
            graph.getAction(all.actionId)!!.destinationId.let { listOf(it) + all.arguments.run { listOf(getString("type"), getString("name")) } })
        assertEquals(listOf(R.id.customListFragment, "chapter", "angio"),
            graph.getAction(single.actionId)!!.destinationId.let { listOf(it) + single.arguments.run { listOf(getString("type"), getString("name")) } })

        // Reading the action's bundle back shows the defaults the graph fills in: start track 0
        // and no player reset.
        val args = PlayerFragmentArgs.fromBundle(player.arguments)
        assertEquals(listOf("angio", null, listOf("stroke"), 0, false),
            listOf(args.chapter, args.disease, args.diseaseList!!.toList(), args.startTrackNumber, args.shouldResetPlayer))
        // A round trip through SavedStateHandle must give an equal args object, including the
        // nulls.
        val restored = PlayerFragmentArgs.fromSavedStateHandle(PlayerFragmentArgs(null, "stroke", null, 3, true).toSavedStateHandle())
        assertEquals(PlayerFragmentArgs(null, "stroke", null, 3, true), restored)
    }

    @Test
    fun playerArgumentsApplyTheRequiredAndDefaultRules() {
        // chapter and disease are present but null while diseaseList is absent, so fromBundle
        // throws: the key is required even though null is allowed.
        val bundle = Bundle().apply { putString("chapter", null); putString("disease", null) }
        assertThrows(IllegalArgumentException::class.java) { PlayerFragmentArgs.fromBundle(bundle) }
        bundle.putStringArray("diseaseList", null)
        assertEquals(PlayerFragmentArgs(null, null, null, 0, false), PlayerFragmentArgs.fromBundle(bundle))

        val handle = PlayerFragmentArgs(null, null, null, 5, true).toSavedStateHandle()
        // Once the key is removed, the default 0 applies. Setting it to null is rejected for the
        // non-null int, and removing chapter breaks a required key.
        handle.remove<Int>("startTrackNumber")
        assertEquals(0, PlayerFragmentArgs.fromSavedStateHandle(handle).startTrackNumber)
        handle["startTrackNumber"] = null
        assertThrows(IllegalArgumentException::class.java) { PlayerFragmentArgs.fromSavedStateHandle(handle) }
        handle.remove<String>("chapter")
        handle["startTrackNumber"] = 1
        assertThrows(IllegalArgumentException::class.java) { PlayerFragmentArgs.fromSavedStateHandle(handle) }
    }
}
