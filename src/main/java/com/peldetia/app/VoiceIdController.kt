/*
 * Wraps one VoiceId and the app settings so that screens drive voice ID through a single object.
 * Download progress and outcome go into one StateFlow for screens to observe, and startDownload,
 * cancelDownload and dismissBanner move it between Idle, Running, Failed and JustFinished.
 * Coroutines run on a main-thread scope that lives as long as the controller. The job field tracks
 * the one active download, so a second start while it runs is ignored. judgeOrNull combines the
 * device gate, the settings switch, enrollment and model presence to decide whether callers get a
 * judge.
 */
package com.peldetia.app

import android.content.Context
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.voice.speaker.SpeakerJudge
import com.peldetia.core.voice.speaker.VoiceId
import com.peldetia.core.voice.speaker.VoiceModelDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The model download and the enabled toggle, in one place.
 *
 * Everything Settings needs to talk about voice ID goes through here: the device gate, the opt-in
 * toggle, the enrollment state (the core owns that, this just mirrors it), the download (once-only,
 * cancellable), and forgetting the voice. Screens stay ignorant of the download's moving parts.
 */
class VoiceIdController(
    context: Context,
    private val settings: PeldetiaSettings,
    modelUrl: String = "https://downloads.example/models/voice-id-v1.onnx",
) {
    val voiceId: VoiceId = VoiceId(context, modelUrl)

    /** Main-thread scope that outlives any single screen. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the current download coroutine. It is null before the first start and after
     * cancelDownload. A finished job stays referenced but is no longer active, so a later
     * startDownload can run again.
     */
    private var job: Job? = null

    /**
     * These are the states the settings panel shows. JustFinished and Failed stay until
     * dismissBanner or cancelDownload resets them to Idle.
     */
    sealed interface Download {
        data object Idle : Download
        data class Running(val downloaded: Long, val total: Long) : Download
        data class Failed(val message: String) : Download
        data object JustFinished : Download
    }

    private val _download = MutableStateFlow<Download>(Download.Idle)
    val download: StateFlow<Download> = _download.asStateFlow()

    /**
     * Mirrors VoiceId's enrollment state; judgeOrNull reads its current value.
     */
    val enrolled get() = voiceId.enrolled

    /** The device gate: whether this phone can run voice ID at all. */
    val supported: Boolean get() = VoiceId.supportedOnThisPhone

    fun modelReady(): Boolean = voiceId.modelReady()

    /** Does nothing while a download is already running or the model is already there. */
    fun startDownload() {
        if (job?.isActive == true || modelReady()) return
        // The first Running value uses the bytes already on disk from an earlier attempt and
        // SIZE_HINT as the total. This lets the panel show progress before the downloader's first
        // callback.
        _download.value = Download.Running(voiceId.downloader.downloadedBytes(), SIZE_HINT)
        job = scope.launch {
            val outcome = voiceId.downloader.download { done, total ->
                _download.value = Download.Running(done, total)
            }
            // Ready becomes JustFinished. Corrupt and any other failure become Failed, each with
            // its own banner message.
            _download.value = when (outcome) {
                VoiceModelDownloader.Result.Ready -> Download.JustFinished
                VoiceModelDownloader.Result.Corrupt ->
                    Download.Failed("The file didn't check out, so it was deleted. Try again.")
                is VoiceModelDownloader.Result.Failed ->
                    Download.Failed("Nothing is lost: it picks up where it stopped. Wi-Fi is best.")
            }
        }
    }

    fun cancelDownload() {
        // The state is set to Idle right away instead of waiting for the cancelled coroutine to
        // report anything.
        job?.cancel(); job = null
        _download.value = Download.Idle
    }

    /** Clears Failed/JustFinished so the banner stops talking; a running download stays running. */
    fun dismissBanner() {
        if (_download.value !is Download.Running) _download.value = Download.Idle
    }

    /** "Forget my voice". The toggle goes with it: with no voice, "only my voice counts" has
     *  nobody to count. */
    fun forget() {
        voiceId.forget()
        settings.setVoiceIdEnabled(false)
    }

    /** Deleting the model forgets the voice too: the switch can't stay on for nobody. */
    fun removeModel() {
        forget()
        // forget runs first and synchronously, so enrollment is cleared and the switch is off
        // before the launched model deletion finishes.
        scope.launch { voiceId.deleteModel() }
    }

    /**
     * The judge journals should use, or null when voice ID is off.
     *
     * Null when the phone is unsupported, the switch is off, nobody is enrolled, or the model
     * isn't here.
     */
    fun judgeOrNull(): SpeakerJudge? =
        if (
            supported
            && settings.voiceIdEnabled.value
            && voiceId.enrolled.value
            && voiceId.modelReady()
        ) voiceId else null

    /** What the panel shows as the total before the downloader reports its own. */
    private companion object {
        const val SIZE_HINT = 29597136L
    }
}
