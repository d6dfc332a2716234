/*
 * Holds the player screen's state as LiveData and turns clicks and seek-bar gestures into commands
 * for whatever observes the public outputs, typically a host that drives a player service. Each
 * handler writes a private MutableLiveData trigger, often with null, and a mapped or
 * MediatorLiveData output re-emits it, sometimes reshaped into a Bundle, a seek offset or an Event
 * wrapper. isPlaying, currentPosition, audioLength and mp3Info are written from outside and read
 * back to choose between start and pause and to compute seek offsets. While the user drags the
 * seek bar, onTrackingTouch stops the position text and progress from following playback. Values
 * are set with setValue, so callers must be on the main thread.
 */
package com.braleto.meditorium.viewModels

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.braleto.meditorium.app.events.DiskSpaceChangedEvent
import com.braleto.meditorium.data.model.Mp3Info
import com.braleto.meditorium.util.ChapterImageUtil
import java.util.concurrent.TimeUnit

class PlayerViewModel : ViewModel() {

    val mp3Info = MutableLiveData<Mp3Info?>(null)
    val isPlaying = MutableLiveData(false)
    val currentPosition = MutableLiveData(0)
    val audioLength = MutableLiveData(0)

    /**
     * Emits null when there is no track or the track has no chapter.
     */
    val chapterImageResource: LiveData<Int?> = mp3Info.map {
        it?.chapter?.let { chapter ->  ChapterImageUtil.getChapterResource(chapter)}
    }

    private val startPlayer = MutableLiveData<Void>()
    private val pausePlayer = MutableLiveData<Void>()
    private val loadPlayerTrack = MutableLiveData<Bundle>()
    private val startOrPausePlayer = MutableLiveData<Boolean>()

    // START PLAYER SERVICE WITH PLAYING INTENT
    val startPlayerServiceWithPlayingIntent =
        MediatorLiveData<Bundle>().apply {
            addSource(startPlayer) {
                this.value = startPlayerBundle()
            }
            // Receives the isPlaying snapshot taken by startOrPausePlayer(). False starts playback
            // here, true pauses through pausePlayerService, and null triggers neither.
            addSource(startOrPausePlayer) { playerIsPlaying ->
                if(playerIsPlaying == false) {
                    this.value = startPlayerBundle()
                }
            }
            // Passes the full load bundle through unchanged, so loading a track and starting
            // playback share one output.
            addSource(loadPlayerTrack) {
                this.value = it
            }
        }

    /**
     * Emits null as its only value. Setting null on a LiveData still notifies observers, so each
     * trigger gets through.
     */
    val pausePlayerService = MediatorLiveData<Void>().apply {
        addSource(pausePlayer) {
            this.value = it
        }
        addSource(startOrPausePlayer) { playerIsPlaying ->
            if(playerIsPlaying == true) {
                this.value = null
            }
        }
    }

    // OPEN PLAYER
    private val onOpenPlayer = MutableLiveData<Void>()
    val openPlayer: LiveData<Void> = onOpenPlayer.map { it }

    private val onNextDisease = MutableLiveData<Void>()
    val nextDisease: LiveData<Void> = onNextDisease.map { it }

    private val onPreviousDisease = MutableLiveData<Void>()
    val previousDisease: LiveData<Void> = onPreviousDisease.map { it }

    private val onPreviousTrack = MutableLiveData<Void>()
    val previousTrack: LiveData<Void> = onPreviousTrack.map { it }

    private val onNextTrack = MutableLiveData<Void>()
    val nextTrack: LiveData<Void> = onNextTrack.map { it }

    private val onSeekBack = MutableLiveData<Void>()
    private val onSeekForward = MutableLiveData<Void>()

    private val onTrackingTouch = MutableLiveData(false)
    private val onStopTrackingTouch = MutableLiveData<Int>()

    /**
     * Emits a relative offset in milliseconds, not an absolute position. Back and forward buttons
     * move ten seconds.
     */
    val seekTo = MediatorLiveData<Int>().apply {
        addSource(onSeekBack) {
            this.value = -10000
        }
        addSource(onSeekForward) {
            this.value = 10000
        }
        // The offset is the dropped position minus the current one. For example, dropping at 70000
        // while playing at 65000 gives 5000. If currentPosition is null, nothing is emitted.
        addSource(onStopTrackingTouch) { changedPosition ->
            currentPosition.value?.let { position -> this.value = changedPosition - position }
        }
    }

    val audioLengthText: LiveData<String> = audioLength.map { getMinutesSeconds(it) }

    /**
     * Playback updates are skipped during a drag, and the dropped position is shown on release, so
     * the label does not jump back while the seek is pending.
     */
    val audioCurrentPositionText = MediatorLiveData<String>().apply {
        addSource(currentPosition) { position ->
            onTrackingTouch.value?.let { if(!it) this.value = getMinutesSeconds(position) }
        }
        addSource(onStopTrackingTouch) {
            this.value = getMinutesSeconds(it)
        }
    }

    /**
     * Starts at 0 so a bound progress bar has a value before the first position arrives. Its units
     * match currentPosition, which keeps the seek arithmetic consistent.
     */
    val audioCurrentProgress = MediatorLiveData<Int>().apply {
        this.value = 0
        addSource(currentPosition) { position ->
            onTrackingTouch.value?.let { if(!it) this.value = position }
        }
    }

    private val onReportMistake = MutableLiveData<Void>()
    val showReportMistakeDialog: LiveData<Event<Void>> = onReportMistake.map {
        Event(it)
    }

    private val onSendReportMistakeEmail = MutableLiveData<Void>()
    /**
     * Emits only when a track with a non-null fileName is loaded. Otherwise the request is dropped
     * silently.
     */
    val sendReportMistakeEmail = MediatorLiveData<Event<String>>().apply {
        addSource(onSendReportMistakeEmail) {
            mp3Info.value?.fileName?.let {
                this.value = Event(it)
            }
        }
    }

    private val onSetPlayBackSpeed = MutableLiveData<Float>()
    val setPlayBackSpeed = onSetPlayBackSpeed.map { it }

    private val onDiskSpaceChangedEventChapterDeleted = MutableLiveData<Boolean>()

    /**
     * Only a true chapterDeleted fires. False is ignored.
     */
    val stopPlayerService = MediatorLiveData<Unit>().apply {
        addSource(onDiskSpaceChangedEventChapterDeleted) {
            if(it) this.value = Unit
        }
    }

    /**
     * Fires on the same trigger as stopPlayerService, so observers of both receive both signals
     * from one event.
     */
    val removeSavedStateOnPlayerService = MediatorLiveData<Unit>().apply {
        addSource(onDiskSpaceChangedEventChapterDeleted) {
            if(it) this.value = Unit
        }
    }

    /**
     * Formats as minutes, then zero-padded seconds. For example, 125000 ms gives 2 minutes and 125
     * - 120 = 5 seconds, so "2:05".
     */
    private fun getMinutesSeconds(msec: Int): String {

        return String.format("%d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(msec.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(msec.toLong()) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(msec.toLong()))
        )
    }

    fun loadPlayerTrack(
        chapter: String?,
        mMp3List: ArrayList<Mp3Info>,
        diseaseList: ArrayList<String>?,
        startTrackNumber: Int,
        shouldAutoStart: Boolean
    ) {
        loadPlayerTrack.value = loadPlayerAndStartBundle(
            chapter,
            mMp3List,
            diseaseList,
            startTrackNumber,
            shouldAutoStart
        )
    }


    // HANDLE CLICKS

    fun onOpenPlayer(view: View) {
        onOpenPlayer.value = null
    }

    fun onNextDisease(view: View) {
        onNextDisease.value = null
    }

    fun onPreviousDisease(view: View) {
        onPreviousDisease.value = null
    }

    fun onPreviousTrack(view: View) {
        onPreviousTrack.value = null
    }

    fun onNextTrack(view: View) {
        onNextTrack.value = null
    }

    fun onSeekBack(view: View) {
        onSeekBack.value = null
    }

    fun onSeekForward(view: View) {
        onSeekForward.value = null
    }

    /**
     * A null seekBar is ignored, so the drag flag is only raised for a real widget.
     */
    fun onStartTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            onTrackingTouch.value = true
        }
    }

    fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            val changedPosition = it.progress
            // The drag flag is cleared before the position is emitted. seekTo reads
            // currentPosition at that moment, and later playback updates flow back into the text
            // and progress.
            onTrackingTouch.value = false
            onStopTrackingTouch.value = changedPosition
        }
    }

    fun startPlayer() {
        startPlayer.value = null
    }

    fun pausePlayer() {
        pausePlayer.value = null
    }

    fun startOrPausePlayer() {
        // Sends the current isPlaying value, and the two mediators decide whether to start or
        // pause. If isPlaying does not change, repeated calls keep sending the same command.
        startOrPausePlayer.value = this.isPlaying.value
    }

    fun startOrPausePlayer(view: View) {
        startOrPausePlayer()
    }

    fun onReportMistake(view: View) {
        onReportMistake.value = null
    }

    fun onSendReportMistakeEmail() {
        onSendReportMistakeEmail.value = null
    }

    fun onSetPlayBackSpeed(speed: Float) {
        onSetPlayBackSpeed.value = speed
    }

    // START_PLAYER_ACTION_BUNDLE

    private fun loadPlayerAndStartBundle(chapter: String?,
                                         mMp3List: ArrayList<Mp3Info>,
                                         diseaseList: ArrayList<String>?,
                                         startTrackNumber: Int,
                                         shouldAutoStart: Boolean): Bundle {
        val bundle = Bundle()

        // Optional keys are left out rather than stored as null, so receivers must handle their
        // absence.
        if(chapter != null) {
            bundle.putString("chapter", chapter)
        }
        bundle.putSerializable("mp3_list", mMp3List)
        if(diseaseList != null) {
            bundle.putStringArrayList("disease_list", diseaseList)
        }
        bundle.putInt("start_track_number", startTrackNumber)
        bundle.putBoolean("auto_start", shouldAutoStart)
        return bundle
    }

    private fun startPlayerBundle(): Bundle {
        val bundle = Bundle()
        // This single flag is the whole start command.
        bundle.putBoolean("start_player_key", true)
        return bundle
    }

    fun onDiskSpaceChangedEvent(event: DiskSpaceChangedEvent?) {
        event?.let {
            // A null event or a null chapterDeleted leaves the stop and reset outputs untouched.
            it.chapterDeleted?.let {
                onDiskSpaceChangedEventChapterDeleted.value = it
            }
        }
    }
}
