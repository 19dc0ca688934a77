/*
 * Runs the voice-teaching flow: the wearer reads each fixed line aloud, the microphone clip is
 * captured off the main thread, and the clip is kept only if `usableLine` accepts it. A tap on the
 * record button calls `record`, which launches `recordLine` on the IO dispatcher. `recordLine`
 * posts live input levels back to the main thread and returns the PCM samples, and `finishIfDone`
 * hands every clip to `onLearn` once all three lines are collected. The number of kept clips
 * decides which line is shown. A shared `AtomicBoolean` lets a second tap end the capture loop,
 * and the stored `Job` lets the back action cancel it.
 */
package com.peldetia.app.screens.settings

import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Teach Peldetia to recognise the wearer's own voice. The wearer reads three short lines; each
 * recorded clip is checked with [usableLine], and once every line has a usable clip they are
 * all handed to `onLearn`.
 */

/** The three fixed lines the wearer reads aloud. */
val VOICE_TEACH_LINES: List<String> = listOf(
    "Hi Peldetia, ako 'to. Kumusta ka ngayong araw?",
    "Peldetia, can you help me plan my day after school?",
    "Mahilig akong makinig ng music bago matulog.",
)

/**
 * @param micPermitted whether the microphone may be used; if false, shows a message and a
 *   button that opens the system settings instead of the recording steps.
 * @param usableLine decides whether one recorded 16 kHz mono 16-bit clip is good enough to keep.
 *   Only usable lines advance to the next line.
 * @param onLearn builds a voice profile from all usable clips. Returns true on success.
 * @param onOpenSystemSettings opens Android settings so the wearer can grant the mic by hand.
 */
@Composable
fun VoiceTeachScreen(
    micPermitted: Boolean,
    usableLine: (ShortArray) -> Boolean,
    onLearn: suspend (List<ShortArray>) -> Boolean,
    onOpenSystemSettings: () -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept clips in line order; its size is both the current line number and the completion test
    // in `finishIfDone`.
    val clips = remember { mutableStateListOf<ShortArray>() }
    var recording by remember { mutableStateOf(false) }
    var level by remember { mutableFloatStateOf(0f) }
    var note by remember { mutableStateOf<String?>(null) }
    var learning by remember { mutableStateOf(false) }
    // Checked before `learning` in the branch below, so the result replaces the spinner text as
    // soon as it is set.
    var learned by remember { mutableStateOf<Boolean?>(null) } // null pending · true saved · false failed
    // Holds the running capture coroutine so that going back can cancel it and release the
    // recorder.
    var job by remember { mutableStateOf<Job?>(null) }
    // Counts record taps; it is used only to change the button label after the first tap and is
    // never reset, not even by "Try again".
    var attempt by remember { mutableIntStateOf(0) }
    // Written on the main thread by a second tap and read inside the IO capture loop, so it has to
    // be a thread-safe flag; `remember` keeps one instance across recompositions.
    val stop = remember { AtomicBoolean(false) }

    // Clamped so indexing stays in range after the third clip is added: with 3 clips the index is
    // min(3, 2) = 2, while the learning or result branch takes over the display.
    val lineIndex = clips.size.coerceAtMost(VOICE_TEACH_LINES.lastIndex)

    // Leaving mid-recording must stop the mic session, or AudioRecord keeps the device open.
    val handleBack = { job?.cancel(); onBack() }

    SettingsScaffold(
        title = "Teach Peldetia your voice",
        onBack = handleBack,
        subtitle = "Three short lines, read the way you normally talk.",
        signOff = "I'll know it's you.",
    ) {
        SettingsCard {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Branch order matters: missing permission wins over everything else, then a
                // finished result, then the learning wait, and only otherwise the recording step.
                when {
                    !micPermitted -> {
                        Text(
                            "Peldetia needs the microphone to hear your voice.",
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.cocoaInk,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        BerryPill(label = "Open Android settings", onClick = onOpenSystemSettings)
                    }
                    learned == true -> {
                        Text(
                            "Got it!",
                            style = PeldetiaTypography.headline,
                            color = PeldetiaTheme.colors.berry,
                        )
                        Text(
                            "I'll know it's you. On a call I'll answer only you, and anyone who says \"tulong\".",
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.cocoaInk,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        Spacer(Modifier.height(18.dp))
                        BerryPill(label = "Done", onClick = onDone, modifier = Modifier.testTag("voiceTeachDone"))
                    }
                    learned == false -> {
                        Text(
                            "That didn't work.",
                            style = PeldetiaTypography.headline,
                            color = PeldetiaTheme.colors.berry,
                        )
                        Text(
                            "I couldn't learn your voice from those lines. Let's try again somewhere quiet.",
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.cocoaInk,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Spacer(Modifier.height(18.dp))
                        // Clearing the clips resets the line index to 0, and setting `learned` to
                        // null returns to the recording branch; `note` and `attempt` keep their
                        // old values.
                        val onTryAgain = remember { { clips.clear(); learned = null } }
                        BerryPill(label = "Try again", onClick = onTryAgain)
                    }
                    learning -> {
                        Text(
                            "Learning your voice…",
                            style = PeldetiaTypography.body,
                            color = PeldetiaTheme.colors.cocoaInk,
                        )
                    }
                    else -> {
                        Text(
                            "LINE ${lineIndex + 1} OF ${VOICE_TEACH_LINES.size}",
                            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, letterSpacing = 2.sp),
                            color = PeldetiaTheme.colors.taupe,
                        )
                        Text(
                            "“${VOICE_TEACH_LINES[lineIndex]}”",
                            style = PeldetiaTypography.headline.copy(fontSize = 23.sp, lineHeight = 31.sp),
                            color = PeldetiaTheme.colors.cocoaInk,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .testTag("voiceTeachLine"),
                        )
                        Spacer(Modifier.height(20.dp))
                        LevelBar(level = if (recording) level else 0f)
                        Spacer(Modifier.height(18.dp))
                        // The label flips to "Done reading" while a capture runs, because the same
                        // button toggles recording off.
                        val recordLabel = when { recording -> "Done reading"; attempt == 0 -> "Tap, then read it"; else -> "Read it" }
                        // The lambda reads and writes the Compose state through the delegated
                        // getters and setters, so a tap always sees the current `recording` and
                        // `attempt` values, not values fixed when it was built.
                        val onRecord = remember(stop, scope, usableLine, onLearn) {
                            { record(stop = stop, scope = scope, recording = { recording }, setRecording = { recording = it }, setNote = { note = it }, setAttempt = { attempt = it }, getAttempt = { attempt }, usableLine = usableLine, clips = clips, setLevel = { level = it }, setLearning = { learning = it }, onLearn = onLearn, setLearned = { learned = it }, setJob = { job = it }) }
                        }
                        BerryPill(label = recordLabel, onClick = onRecord, modifier = Modifier.testTag("voiceTeachRecord"))
                        // Only the recording branch shows the retry hint, so a hint set by an
                        // unusable clip is hidden during learning and on the result.
                        note?.let {
                            Text(
                                it,
                                style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                                color = PeldetiaTheme.colors.taupe,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsCard { }
    }
}

/** A rounded pill button in the berry colour, used for this screen's actions. */
@Composable
private fun BerryPill(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so both the berry fill and the press ripple
    // follow the rounded shape; the 52 dp minimum height keeps a comfortable touch target.
    Box(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(PeldetiaTheme.colors.berry)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = PeldetiaTheme.colors.onBerry, style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold, fontSize = 16.sp))
    }
}

/** A lightweight input-level reading from the clip being recorded. */
@Composable
private fun LevelBar(level: Float) {
    Row(modifier = Modifier.height(28.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        val bars = 12
        for (i in 0 until bars) {
            // A bar lights when level × 12 exceeds its index. For example, level 0.5 gives 6, so
            // bars 0 to 5 light up. Heights cycle through 10, 15, 20 and 25 dp by index.
            val active = level * bars > i
            Box(
                modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .size(width = 6.dp, height = (10 + (i % 4) * 5).dp)
                    .clip(CircleShape)
                    .background(if (active) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blush),
            )
        }
    }
}

/**
 * Does nothing until every line has a clip. `learning` is set before launching so the UI switches
 * right away. `toList` passes a copy instead of the live state list. `learned` is assigned before
 * `learning` is cleared.
 */
private fun finishIfDone(clips: SnapshotStateList<ShortArray>, scope: CoroutineScope, setLearning: (Boolean) -> Unit, onLearn: suspend (List<ShortArray>) -> Boolean, setLearned: (Boolean) -> Unit) {
    if (clips.size < VOICE_TEACH_LINES.size) return
    setLearning(true)
    scope.launch { setLearned(onLearn(clips.toList())); setLearning(false) }
}

private fun record(stop: AtomicBoolean, scope: CoroutineScope, recording: () -> Boolean, setRecording: (Boolean) -> Unit, setNote: (String?) -> Unit, setAttempt: (Int) -> Unit, getAttempt: () -> Int, usableLine: (ShortArray) -> Boolean, clips: SnapshotStateList<ShortArray>, setLevel: (Float) -> Unit, setLearning: (Boolean) -> Unit, onLearn: suspend (List<ShortArray>) -> Boolean, setLearned: (Boolean) -> Unit, setJob: (Job?) -> Unit) {
    // A tap while recording only raises the stop flag; the running loop sees it, exits, and the
    // launched coroutine below finishes the clip.
    if (recording()) { stop.set(true); return }
    // The flag must be cleared before launching. Otherwise the `true` left by the previous stop
    // would end the new capture on its first loop check.
    stop.set(false); setRecording(true); setNote(null); setAttempt(getAttempt() + 1)
    // Runs in the composition's scope, so the code after `recordLine` returns on the main thread
    // and can update state and the clip list directly.
    val captureJob = scope.launch {
        val samples = recordLine(stop, onLevel = setLevel)
        setRecording(false); setLevel(0f)
        // An empty array from a failed recorder start also goes through `usableLine`. Only
        // accepted clips are added, which advances the line index; a rejected clip leaves the same
        // line showing with the hint.
        if (usableLine(samples)) { clips.add(samples); finishIfDone(clips, scope, setLearning, onLearn, setLearned) } else setNote("I didn't catch enough of that. Try the same line again, a little louder.")
    }
    // Stored after launch so the back action can cancel this capture.
    setJob(captureJob)
}

/** Records up to [maxSeconds] of mono 16 kHz s16 PCM from the microphone, stopping early when
 *  [stop] is set (the wearer tapping the button a second time ends their sample) or when the
 *  caller's cancellation lands. Returns an empty array if the recorder can't be initialised. */
private suspend fun recordLine(stop: AtomicBoolean, onLevel: (Float) -> Unit, maxSeconds: Int = 7): ShortArray =
    withContext(Dispatchers.IO) {
        val rate = 16_000
        val minBuf = AudioRecord.getMinBufferSize(rate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
        // `getMinBufferSize` returns a negative error code when the format is unsupported. Taking
        // the max with 6400 bytes (3200 samples, 0.2 s at 16 kHz) keeps the buffer size positive
        // and at least that large.
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, max(minBuf, 3200 * 2))
        // 16,000 × 7 = 112,000 samples, the hard limit on one line's length.
        val capacity = rate * maxSeconds
        val buffer = ShortArray(capacity)
        // The state check has to come before `startRecording`, which throws on an uninitialised
        // recorder; the native resources are released either way.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return@withContext ShortArray(0)
        }
        var filled = 0
        // 1,600 samples is 100 ms of audio, so the level bar updates about ten times per second.
        val chunk = ShortArray(1_600)
        try {
            recorder.startRecording()
            // The loop ends on coroutine cancellation, a second tap, or a full buffer, whichever
            // comes first.
            while (isActive && !stop.get() && filled < capacity) {
                // The read length is limited to the space left in `buffer`, so `arraycopy` below
                // can never write past its end.
                val read = recorder.read(chunk, 0, minOf(chunk.size, capacity - filled))
                // Zero or negative reads (error codes) are skipped, and the loop simply tries
                // again.
                if (read > 0) {
                    System.arraycopy(chunk, 0, buffer, filled, read)
                    filled += read
                    var acc = 0.0
                    for (i in 0 until read) { val s = chunk[i].toDouble(); acc += s * s }
                    // RMS of the chunk as a fraction of full scale; the 1e-6 floor keeps `log10`
                    // finite for a silent chunk.
                    val rms = (sqrt(acc / read) / 32768.0).coerceAtLeast(1e-6)
                    val db = 20 * log10(rms)
                    // Maps −50 dB to 0 and −10 dB to 1. For example, an RMS of 0.01 gives −40 dB,
                    // so (−40 + 50) / 40 = 0.25, which lights three bars. The hop to Main is there
                    // because `onLevel` writes Compose state.
                    withContext(Dispatchers.Main) { onLevel(((db + 50) / 40).toFloat().coerceIn(0f, 1f)) }
                }
            }
        } finally {
            // `stop` can throw if recording never started, so it is wrapped and `release` still
            // runs; this also runs when cancellation throws out of the loop.
            runCatching { recorder.stop() }; recorder.release()
        }
        // Trims the buffer to the samples actually captured. For example, stopping after 3 s
        // returns 48,000 samples.
        buffer.copyOf(filled)
    }
