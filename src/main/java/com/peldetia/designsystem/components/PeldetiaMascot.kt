/*
 * Draws the mascot. The action-driven overload reads the emergency flag and a life pose, maps the
 * action to one of four expressions with mascotStateFor, and passes everything to the
 * state-explicit overload. That overload picks how a change animates from the reduce-motion
 * setting and the motion preference. It keeps the current and previous states and a single
 * progress value, and while a cross-fade runs it draws both faces stacked. Each face goes through
 * MascotImage, which uses either one bitmap or, for the neutral face, a frame chosen from the
 * pose, optionally cropped to the head. Decoded bitmaps come from a shared cache keyed by drawable
 * id, and the rendered state is exposed to tests through a semantics property.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.R
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/*
 * Peldetia's mascot. The views never show an [PeldetiaAction]; they show an [PeldetiaMascotState]
 * (neutral / wink / thinking / talking), and a pure mapping turns a host-supplied [PeldetiaAction]
 * into the right state.
 */

// ---------------------------------------------------------------------------
//  Framing
// ---------------------------------------------------------------------------

/** Width-to-height ratio of the mascot art. */
const val PELDETIA_MASCOT_ASPECT_RATIO = 1.24f

/** How much of the artwork to show. */
enum class PeldetiaMascotFraming {
    /** The whole bust. */
    Bust,

    /** The head only, cropped from the same frames. */
    Face,
}

// Face crop within the frame, in frame pixels.
private val FACE_CROP = IntRect(IntOffset(105, 40), IntSize(230, 230))

// ---------------------------------------------------------------------------
//  Action -> state
// ---------------------------------------------------------------------------

/** True while an emergency is in progress; the mascot then holds a neutral face. */
val LocalPeldetiaEmergencyInProgress: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Maps the current orchestration stage to the pose Peldetia should hold. Pure and total - every
 * [PeldetiaAction] lands on exactly one state, so the mascot can never be left without a face.
 * During an emergency the mascot always stays [PeldetiaMascotState.Neutral].
 *
 * - [PeldetiaAction.Listening] is [PeldetiaMascotState.Neutral].
 * - [PeldetiaAction.Processing] is [PeldetiaMascotState.Thinking].
 * - [PeldetiaAction.Responding] is [PeldetiaMascotState.Talking].
 * - [PeldetiaAction.Speaking] is [PeldetiaMascotState.Neutral].
 * - [PeldetiaAction.Completed] is [PeldetiaMascotState.Wink].
 * - [PeldetiaAction.Failed] / [PeldetiaAction.Idle] are [PeldetiaMascotState.Neutral].
 */
fun mascotStateFor(
    action: PeldetiaAction,
    emergencyInProgress: Boolean = false,
): PeldetiaMascotState {
    // The emergency check runs before the mapping, so any action, Completed included, yields
    // Neutral while the flag is set.
    if (emergencyInProgress) return PeldetiaMascotState.Neutral
    // This when is an expression with no else branch, so it must stay exhaustive: a new
    // PeldetiaAction value will not compile until it is mapped here.
    return when (action) {
        PeldetiaAction.Processing -> PeldetiaMascotState.Thinking
        PeldetiaAction.Responding -> PeldetiaMascotState.Talking
        PeldetiaAction.Speaking -> PeldetiaMascotState.Neutral
        PeldetiaAction.Completed -> PeldetiaMascotState.Wink
        PeldetiaAction.Listening,
        PeldetiaAction.Failed,
        PeldetiaAction.Idle,
        -> PeldetiaMascotState.Neutral
    }
}

// ---------------------------------------------------------------------------
//  The mascot
// ---------------------------------------------------------------------------

/** Draws Peldetia for a host-driven [action], with her life pose following the same action. */
@Composable
fun PeldetiaMascot(
    action: PeldetiaAction,
    modifier: Modifier = Modifier,
    framing: PeldetiaMascotFraming = PeldetiaMascotFraming.Bust,
    alignment: Alignment = Alignment.BottomCenter,
) {
    // A provider higher in the tree switches every mascot below it to the neutral face at once.
    val emergencyInProgress = LocalPeldetiaEmergencyInProgress.current
    // The life pose follows the raw action, not the mapped state, so it keeps following the action
    // during an emergency even though the face stays neutral.
    val pose = rememberPeldetiaLife(action)
    PeldetiaMascot(
        state = mascotStateFor(action, emergencyInProgress),
        modifier = modifier,
        framing = framing,
        alignment = alignment,
        pose = pose,
    )
}

/**
 * State-explicit overload (previews, tests, and flows that choose the expression directly).
 */
@Composable
fun PeldetiaMascot(
    state: PeldetiaMascotState,
    modifier: Modifier = Modifier,
    framing: PeldetiaMascotFraming = PeldetiaMascotFraming.Bust,
    alignment: Alignment = Alignment.BottomCenter,
    pose: State<PeldetiaLifePose> = rememberPeldetiaLife(PeldetiaAction.Idle),
) {
    val preferences = LocalPeldetiaMascotPreferences.current
    val change = when {
        // The system reduce-motion setting wins over the user's preference, and the Still
        // preference gives the same instant swap.
        rememberIsReduceMotionEnabled() || preferences.motion == PeldetiaMotionMode.Still -> ExpressionChange.Instant
        preferences.motion == PeldetiaMotionMode.Calm -> ExpressionChange.Fade
        else -> ExpressionChange.FadeAndSettle
    }

    // Cross-fade between expressions so a head never snaps between two different drawings.
    // With FadeAndSettle the incoming face also settles in scale, on PeldetiaMotion.easingGentle.
    val current = remember { mutableStateOf(state) }
    // Non-null only while a fade is running; it is the outgoing face drawn under the current one.
    val previous = remember { mutableStateOf<PeldetiaMascotState?>(null) }
    // Starts at 1 so the first composition shows the current face fully opaque, with no fade-in.
    val progress = remember { Animatable(1f) }
    // Keyed on state, so a new state cancels a running fade. The new run then makes the cancelled
    // fade's target the outgoing face and restarts progress from 0.
    LaunchedEffect(state) {
        // On the first launch state already equals current, so nothing animates on first display.
        if (state == current.value) return@LaunchedEffect
        if (change == ExpressionChange.Instant) {
            previous.value = null
            current.value = state
            // Snapping to 1 keeps the face fully opaque even if an earlier fade was interrupted
            // partway.
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Order matters: previous is set before current and progress drops to 0, so the old face
        // stays fully visible (alpha 1 - 0 = 1) and the new one starts transparent.
        previous.value = current.value
        current.value = state
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = EXPRESSION_CHANGE_MILLIS, easing = PeldetiaMotion.easingGentle),
        )
        // Reached only when the animation completes; if a newer state cancels this run, that run
        // overwrites previous itself.
        previous.value = null
    }

    // Replacing the children's semantics exposes one node whose state is the target face, not the
    // one fading out.
    Box(
        modifier = modifier.clearAndSetSemantics { peldetiaMascotState = current.value; testTag = MASCOT_TEST_TAG },
        contentAlignment = Alignment.TopStart,
    ) {
        previous.value?.let { old ->
            // Fades out on a cubic curve, so the new expression takes over early.
            MascotImage(old, framing, alignment, pose, Modifier.matchParentSize().graphicsLayer {
                val p = progress.value
                // Worked values: at p = 0.5 the old face is at 0.875 and the new one at 0.5; at p
                // = 0.8 the old face is at about 0.49 and the new one at 0.8.
                alpha = 1f - p * p * p
            })
        }
        // Drawn after the previous face, so the incoming expression sits on top.
        MascotImage(current.value, framing, alignment, pose, Modifier.matchParentSize().graphicsLayer {
            val p = progress.value
            alpha = p
            if (change == ExpressionChange.FadeAndSettle) {
                // s = 0.985 + 0.015 * p, so the scale goes 0.985 at p = 0, 0.9925 at p = 0.5 and
                // exactly 1.0 at p = 1.
                val s = SETTLE_FROM + (1f - SETTLE_FROM) * p
                scaleX = s
                scaleY = s
                // Scaling around the bottom centre keeps the base of the art fixed while it
                // settles.
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
        })
    }
}

/**
 * Length of both the cross-fade and the settle, in milliseconds.
 */
private const val EXPRESSION_CHANGE_MILLIS = 280

/** How an expression change reads: instantly, under a clean fade, or with a gentle settle on top. */
private enum class ExpressionChange { Instant, Fade, FadeAndSettle }

/** The incoming frame settles from this scale to 1.0 over the cross-fade (see [ExpressionChange.FadeAndSettle]). */
private const val SETTLE_FROM = 0.985f

// ---------------------------------------------------------------------------
//  Rendering
// ---------------------------------------------------------------------------

private fun PeldetiaMascotState.drawable(): Int = when (this) {
    // Non-neutral faces use this single drawing; the neutral face goes through NEUTRAL_FRAMES
    // instead.
    PeldetiaMascotState.Neutral -> R.drawable.peldetia_mascot_neutral
    PeldetiaMascotState.Wink -> R.drawable.peldetia_mascot_wink
    PeldetiaMascotState.Thinking -> R.drawable.peldetia_mascot_thinking
    PeldetiaMascotState.Talking -> R.drawable.peldetia_mascot_talking
}

/** The neutral face's own frame set: the resting face plus its blink and mouth frames. */
private val NEUTRAL_FRAMES = listOf(
    R.drawable.peldetia_mascot_neutral,      // resting
    R.drawable.peldetia_mascot_blink_half,   // eyes half closed
    R.drawable.peldetia_mascot_blink_closed, // eyes closed
    R.drawable.peldetia_mascot_mouth_half,   // mouth small
    R.drawable.peldetia_mascot_mouth_wide,   // mouth open
    R.drawable.peldetia_mascot_mouth_round,  // mouth round
)

/** Picks the neutral frame for a life pose; the eyes take priority over the mouth. */
private fun neutralFrame(pose: PeldetiaLifePose): Int = when {
    // Each frame is a whole drawing, so only one feature can show at a time: a blink hides any
    // mouth shape for its duration.
    pose.eyes == PeldetiaEyes.Half -> R.drawable.peldetia_mascot_blink_half
    pose.eyes == PeldetiaEyes.Closed -> R.drawable.peldetia_mascot_blink_closed
    pose.mouth == PeldetiaMouth.Small -> R.drawable.peldetia_mascot_mouth_half
    pose.mouth == PeldetiaMouth.Open -> R.drawable.peldetia_mascot_mouth_wide
    pose.mouth == PeldetiaMouth.Round -> R.drawable.peldetia_mascot_mouth_round
    else -> R.drawable.peldetia_mascot_neutral
}

@Composable
private fun MascotImage(
    state: PeldetiaMascotState,
    framing: PeldetiaMascotFraming,
    alignment: Alignment,
    pose: State<PeldetiaLifePose>,
    modifier: Modifier,
) {
    // The crop is passed as a source rectangle in frame pixels; null shows the whole frame.
    val crop = if (framing == PeldetiaMascotFraming.Face) FACE_CROP else null
    if (state == PeldetiaMascotState.Neutral) {
        // All six neutral frames are resolved on every composition. neutralFrame only returns ids
        // from NEUTRAL_FRAMES, so the getValue lookup always finds a bitmap.
        val bitmaps = NEUTRAL_FRAMES.associateWith { rememberMascotBitmap(it) }
        // The pose lambda gets the current life pose and returns the matching neutral frame.
        PeldetiaAliveImage(frame = { bitmaps.getValue(neutralFrame(it)) }, rig = PeldetiaRig.bust, life = pose, modifier = modifier, alignment = alignment, framedRect = crop)
    } else {
        // Other expressions use one bitmap whatever the pose; the life pose is still passed so the
        // rig can use it.
        val bitmap = rememberMascotBitmap(state.drawable())
        PeldetiaAliveImage(frame = { bitmap }, rig = PeldetiaRig.bust, life = pose, modifier = modifier, alignment = alignment, framedRect = crop)
    }
}

@Composable
private fun rememberMascotBitmap(res: Int): ImageBitmap {
    val resources = LocalContext.current.resources
    // The cache is checked before decoding. The first request for an id decodes and stores it, and
    // later requests from any mascot instance reuse that bitmap.
    return MascotBitmaps.cache[res] ?: ImageBitmap.imageResource(resources, res).also { MascotBitmaps.cache[res] = it }
}

/** Decoded ImageBitmap cache for the mascot frames, keyed by drawable id. */
private object MascotBitmaps {
    /**
     * No eviction: it holds at most one bitmap per distinct drawable id used here, which is nine.
     */
    val cache = HashMap<Int, ImageBitmap>()
}

/** Test hook for resolving the mascot through the semantics tree. */
const val MASCOT_TEST_TAG = "peldetiaMascot"

/** The state the mascot is currently rendering - the readable face for tests/QA. */
val PeldetiaMascotStateKey =
    SemanticsPropertyKey<PeldetiaMascotState>("PeldetiaMascotState")
/**
 * Private setter for the key, used inside the clearAndSetSemantics block to publish the current
 * state.
 */
private var SemanticsPropertyReceiver.peldetiaMascotState by PeldetiaMascotStateKey
