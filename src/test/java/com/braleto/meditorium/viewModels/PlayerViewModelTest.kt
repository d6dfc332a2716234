/*
 * Tests PlayerViewModel's LiveData outputs: the start, pause and load bundles, seek offsets and
 * time texts, the report-mistake email event, and the stop on chapter deletion. It also checks the
 * chapter image and the one-time delivery of observeEvent. Each stream is recorded by the
 * emissions helper.
 */
package com.braleto.meditorium.viewModels

import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.braleto.meditorium.R
import com.braleto.meditorium.app.events.DiskSpaceChangedEvent
import com.braleto.meditorium.data.model.Mp3Info
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {

    private val viewModel = PlayerViewModel()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Observes forever and records every value, nulls included, in order, so no lifecycle owner is
     * needed.
     */
    private fun <T> LiveData<T>.emissions() = mutableListOf<T?>().also { list -> observeForever { list += it } }

    @Test
    fun playerCommandsEmitTheStartPauseAndLoadBundles() {
        val starts = viewModel.startPlayerServiceWithPlayingIntent.emissions()
        val pauses = viewModel.pausePlayerService.emissions()
        viewModel.startPlayer()
        viewModel.startOrPausePlayer()
        viewModel.isPlaying.value = true
        viewModel.startOrPausePlayer()
        viewModel.pausePlayer()
        // While not playing, startPlayer and startOrPausePlayer both send start bundles with
        // start_player_key true. Once playing, startOrPausePlayer pauses, as pausePlayer does,
        // which gives two pauses.
        assertEquals(listOf(true, true), starts.map { it!!.getBoolean("start_player_key") })
        assertEquals(2, pauses.size)

        viewModel.loadPlayerTrack(null, arrayListOf(Mp3Info("angio", "angio_01.mp3")), null, 2, true)
        // A load without a chapter or disease list puts only the track list, start number and
        // auto-start flag into the bundle.
        assertEquals(setOf("mp3_list", "start_track_number", "auto_start"), starts.last()!!.keySet())
        assertEquals(2, starts.last()!!.getInt("start_track_number"))
        viewModel.loadPlayerTrack("angio", arrayListOf(), arrayListOf("stroke"), 0, false)
        assertEquals("angio", starts.last()!!.getString("chapter"))
        assertEquals(listOf("stroke"), starts.last()!!.getStringArrayList("disease_list"))
    }

    @Test
    fun seekAndScrubEmitOffsetsAndTimeTexts() {
        val seeks = viewModel.seekTo.emissions()
        val positions = viewModel.audioCurrentPositionText.emissions()
        val lengths = viewModel.audioLengthText.emissions()
        viewModel.onSeekBack(View(context))
        viewModel.onSeekForward(View(context))
        viewModel.currentPosition.value = 5_000
        val seekBar = SeekBar(context).apply { max = 4_000_000; progress = 125_000 }
        viewModel.onStartTrackingTouch(seekBar)
        viewModel.currentPosition.value = 6_000
        viewModel.onStopTrackingTouch(seekBar)
        viewModel.audioLength.value = 3_725_000
        // Seeking back and forward moves by 10000 ms. Releasing the scrub at progress 125000 while
        // the position is 6000 gives 125000 - 6000 = 119000.
        assertEquals(listOf(-10_000, 10_000, 119_000), seeks)
        // The texts are 0:00 at first, 0:05 for 5000 ms and 2:05 for progress 125000; the 6000 set
        // mid-scrub produces no text.
        assertEquals(listOf("0:00", "0:05", "2:05"), positions)
        // Lengths over an hour stay in minutes: 3725000 ms is 62 minutes 5 seconds.
        assertEquals("62:05", lengths.last())
    }

    @Test
    fun reportMistakeEmailCarriesTheLoadedFileNameOnce() {
        val mails = viewModel.sendReportMistakeEmail.emissions()
        viewModel.onSendReportMistakeEmail()
        assertEquals(0, mails.size)
        viewModel.mp3Info.value = Mp3Info("angio", "angio_01.mp3")
        viewModel.onSendReportMistakeEmail()
        val handled = mutableListOf<String>()
        // Handling the same event twice runs the callback only once, so the file name appears a
        // single time.
        repeat(2) { mails.single()!!.callbackIfNotHandled { handled += it } }
        assertEquals(listOf("angio_01.mp3"), handled)
    }

    @Test
    fun onlyADeletedChapterStopsThePlayerServiceAndRemovesItsState() {
        val stops = viewModel.stopPlayerService.emissions()
        val removals = viewModel.removeSavedStateOnPlayerService.emissions()
        viewModel.onDiskSpaceChangedEvent(DiskSpaceChangedEvent(false))
        viewModel.onDiskSpaceChangedEvent(DiskSpaceChangedEvent(null))
        // Both false and null mean no chapter was deleted, so neither stream emits; only true
        // emits one stop and one state removal.
        assertEquals(0, stops.size + removals.size)
        viewModel.onDiskSpaceChangedEvent(DiskSpaceChangedEvent(true))
        assertEquals(listOf(1, 1), listOf(stops.size, removals.size))
    }

    @Test
    fun chapterImageFollowsTheLoadedTrack() {
        val images = viewModel.chapterImageResource.emissions()
        viewModel.mp3Info.value = Mp3Info("angio", "angio_01.mp3")
        viewModel.mp3Info.value = Mp3Info("unknown", "unknown_01.mp3")
        // The image starts as null, follows the loaded chapter, and becomes null again for a
        // chapter ChapterImageUtil does not know.
        assertEquals(listOf(null, R.drawable.angio, null), images)
    }

    @Test
    fun observeEventHandlesEachEventOnce() {
        val owner = object : LifecycleOwner {
            // A RESUMED lifecycle makes the observer active, so values are delivered at once.
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val events = MutableLiveData<Event<String>>()
        val handled = mutableListOf<String>()
        events.observeEvent(owner) { handled += it }
        val event = Event("first")
        events.value = event
        // Setting the same Event again redelivers it, but it is handled only once; a new Event is
        // handled again.
        events.value = event
        events.value = Event("second")
        assertEquals(listOf("first", "second"), handled)
    }
}
