/*
 * Runs an introduction screen in which a mascot speaks a list of lines, each typed out one
 * character at a time in a speech card, with tap-to-complete and tap-to-advance behaviour. The
 * current line index picks the line. A typing effect keyed on that index counts up a shared
 * `shown` value, and `SpeechCard` splits it between main text and detail, drawing the unrevealed
 * part transparent. The typing effect also emits one event per word into a shared flow that
 * descendants read through `LocalPeldetiaSpokenWords`. A separate per-frame loop, active only while
 * resumed, writes mascot frames from a remembered `MeetPerformance` for `PeldetiaBalloon`. The
 * remaining private composables are small badges, notes, tiles and chips built from the same theme
 * tokens.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.math.cos
import kotlin.math.sin

/**
 * Introduction screen: one line at a time, typed out character by character. While a line
 * is still typing, a tap reveals the whole line; once it is complete, a tap advances to the
 * next line, and on the last line it calls [onFinished]. Spoken words are emitted through
 * [LocalPeldetiaSpokenWords].
 */
@Composable
fun PeldetiaMeetScreen(
    lines: List<PeldetiaMeetLine>,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    footer: String? = null,
    onSos: (() -> Unit)? = null,
) {
    // When true, the text appears at once, line transitions take zero time, the entrance pop is
    // skipped and the card drops its live-region announcement.
    val still = rememberIsReduceMotionEnabled()
    // Only `advance` changes this value, and it never goes past `lastIndex`, because the last line
    // calls `onFinished` instead. `lines` must not be empty, since `lines[index]` is read right
    // away.
    var index by remember { mutableIntStateOf(0) }
    val line = lines[index]
    val isLast = index == lines.lastIndex

    // Uses the same length as the string the typing effect walks. For example, text "Hi." with
    // detail "Tap" gives 3 + 3 = 6.
    val total = line.text.length + (line.detail?.length ?: 0)
    // One counter serves every line. The typing effect sets it back to 0 for each new line, and a
    // tap may jump it straight to `total`.
    var shown by remember { mutableIntStateOf(0) }
    // Spoken words stream out through this for the mouth track.
    val spokenWords = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 16) }

    // Mascot amplitude from the persisted motion setting.
    val energy = when (LocalPeldetiaMascotPreferences.current.motion) {
        // `Still` mutes the mascot's amplitude, `Calm` scales it to 0.55, and every other mode,
        // including `System`, uses the full 1.
        PeldetiaMotionMode.Still -> 0f
        PeldetiaMotionMode.Calm -> 0.55f
        else -> 1f
    }
    // Remembered once for the whole screen, so whatever it tracks carries across lines. The code
    // here calls `startLine`, `heard` and `frame` on it.
    val performance = remember { MeetPerformance() }

    // The base life channel is always created with the system motion mode.
    var lifeSource: State<PeldetiaLifePose>? = null
    // This override reaches only the `rememberPeldetiaLife` call inside it. `energy` was read above,
    // outside the provider, so it still reflects the outer preference.
    CompositionLocalProvider(
        LocalPeldetiaMascotPreferences provides PeldetiaMascotPreferences(PeldetiaMotionMode.System),
    ) {
        // The content lambda runs inline during this composition, so `lifeSource` is assigned
        // before the next line reads it.
        lifeSource = rememberPeldetiaLife(PeldetiaAction.Idle)
    }
    // The non-null assertion relies on the provider having run its content synchronously just
    // above.
    val life = lifeSource!!
    // Holds the latest frame written by the frame loop. It starts at `MeetFrame.Rest` until the
    // first frame arrives.
    val frame = remember { mutableStateOf(MeetFrame.Rest) }
    // Readers of `posture` are told of a change only when the derived pose actually differs, not
    // on every frame write.
    val posture = remember { derivedStateOf { frame.value.pose } }

    // Reveal one character per step: slower on punctuation, faster in the detail; a short
    // pause between the main text and the detail. Reduce-motion shows it all at once.
    LaunchedEffect(index, still) {
        // Called on every restart of this effect, that is, for each new line and each change of
        // `still`, before any character is revealed.
        performance.startLine()
        // Main text and detail are joined with no separator. Indices below `line.text.length` are
        // main text, and the rest are detail.
        val text = line.text + (line.detail ?: "")
        if (still) {
            // All characters appear at once. In this branch no word events are emitted and `heard`
            // is never called.
            shown = text.length
            return@LaunchedEffect
        }
        // Needed because `shown` still holds the previous line's count.
        shown = 0
        // The first line waits longer before the typing starts.
        delay(if (index == 0) 750L else 380L)
        // Each pass reveals exactly one character and then waits. Changing the index, or leaving
        // composition, cancels the loop at whichever delay it is in.
        while (shown < text.length) {
            // Fires once, just before the first detail character. Without a detail, the loop ends
            // before `shown` can equal the main text length, so there is no pause.
            if (shown == line.text.length) delay(260L)
            // Every character, spaces and punctuation included, is passed to `heard` as it is
            // revealed.
            val char = text.getOrNull(shown) ?: break
            performance.heard(char)
            // Marks the start of each word: the very first character, any character after a space,
            // and the first detail character. `tryEmit` never suspends the typing; once the 16
            // extra buffer slots are full, further events are dropped.
            if (shown == 0 || text[shown - 1] == ' ' || shown == line.text.length) spokenWords.tryEmit(Unit)
            // The count is raised before the delay is chosen. This lets `shown > line.text.length`
            // mean that the character just revealed was in the detail. For text "Hi" with detail
            // "ok", revealing 'o' (index 2) makes `shown` 3, which is greater than 2, giving a 22
            // ms step.
            shown += 1
            delay(
                when {
                    // Punctuation is checked first, so a period inside the detail still waits 300
                    // ms rather than 22 ms.
                    char == '.' || char == '!' || char == '?' -> 300L
                    char == ',' -> 150L
                    shown > line.text.length -> 22L
                    else -> 32L
                },
            )
        }
    }

    // Matches the typing effect's string length, so `typing` turns false exactly when the last
    // character is shown.
    val typing = shown < total
    // Read inside the frame loop without restarting it.
    val typingNow by rememberUpdatedState(typing)
    // Both values are read inside the long-running frame loop through these holders, so a change
    // reaches the next frame without restarting the loop.
    val amplitude by rememberUpdatedState(energy)

    // Drives the mascot's frames while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed only on the lifecycle. `repeatOnLifecycle` cancels the block when the screen drops
    // below `RESUMED` and starts it again on resume, so no frames are computed while paused.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Suspends until the next frame, so there is one write per frame. Each write to
                // `frame.value` recomposes whatever reads it.
                withFrameMillis { now ->
                    frame.value = performance.frame(now, life.value, typingNow, !still, amplitude)
                }
            }
        }
    }

    // While typing, a tap reveals the whole line; otherwise it advances or finishes.
    val advance: () -> Unit = {
        when {
            // The first tap during typing only completes the line. The next tap advances, which
            // changes `index` and restarts the typing effect for the new line.
            typing -> shown = total
            isLast -> onFinished()
            else -> index += 1
        }
    }

    // With motion, the new card fades in over 260 ms after a 120 ms delay while sliding up over
    // 320 ms from a tenth of its height below; the old card fades out in 160 ms. With reduce
    // motion, both happen in zero time.
    val lineTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
        if (still) {
            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
        } else {
            (fadeIn(tween(260, delayMillis = 120)) + slideInVertically(tween(320)) { it / 10 }) togetherWith
                fadeOut(tween(160))
        }
    }

    // Makes the word-event flow available to every descendant through `LocalPeldetiaSpokenWords`.
    CompositionLocalProvider(
        LocalPeldetiaSpokenWords provides spokenWords,
    ) {
    // The whole backdrop is the tap target, with no visual indication. The click label follows the
    // same three cases as `advance`, so accessibility services announce what a tap will do.
    PeldetiaPhotoBackdrop(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = if (typing) "Show the whole line" else if (isLast) "Finish" else "Next",
                onClick = advance,
            ),
        blurDp = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
        ) {
            // The footer row appears only when `footer` is non-null. The SOS chip inside it also
            // needs `onSos`.
            footer?.let {
                Row(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .meetEntrance(still),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight pushes the SOS chip to the row's end while the text takes the
                    // rest of the width.
                    Text(
                        text = it,
                        modifier = Modifier.weight(1f),
                        style = PeldetiaTypography.chatStatus.copy(
                            color = PeldetiaTheme.colors.berry,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.3.sp,
                        ),
                    )
                    if (onSos != null) SosChip(onClick = onSos)
                }
            }

            // The weight gives the mascot all the vertical space left over after the footer and
            // the speech card.
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // `frame.value` is read directly here, so this call recomposes on every frame. The
                // pose reaches it through the derived state.
                PeldetiaBalloon(
                    pose = posture.value,
                    size = 336.dp,
                    frame = frame.value,
                )
            }

            // The content takes its line from `lines[target]`, so during a transition the outgoing
            // card keeps its own line's text. Both cards are passed the single current `shown`.
            AnimatedContent(
                targetState = index,
                modifier = Modifier.padding(bottom = 28.dp, top = 4.dp),
                transitionSpec = lineTransition,
                label = "meetLine",
            ) { target ->
                SpeechCard(
                    line = lines[target],
                    shown = shown,
                    still = still,
                )
            }
        }
    }
    }
}

/**
 * `composed` gives each use its own remembered state. With reduce motion, `show` starts true and
 * nothing moves. Otherwise it starts false and the effect flips it to true once, on first
 * composition.
 */
internal fun Modifier.meetEntrance(still: Boolean): Modifier = composed {
    // Pops in once: fades, grows and rises into place.
    var show by remember { mutableStateOf(still) }
    LaunchedEffect(Unit) { show = true }
    // A damping ratio of 0.55 lets the spring overshoot, so `t` briefly rises above 1 before
    // settling.
    val t by animateFloatAsState(
        targetValue = if (show) 1f else 0f,
        animationSpec = if (still) {
            tween(0)
        } else {
            spring(
                dampingRatio = 0.55f,
                stiffness = Spring.StiffnessLow,
            )
        },
        label = "meetEntrance",
    )
    graphicsLayer {
        // Only alpha is clamped, since alpha above 1 has no meaning. Scale and offset follow the
        // overshoot. At `t` = 0 the row sits at 0.8 scale and 60 dp lower; at `t` = 1.1 it is at
        // 1.02 scale and 6 dp higher.
        alpha = t.coerceIn(0f, 1f)
        scaleX = t * 0.2f + 0.8f
        scaleY = t * 0.2f + 0.8f
        translationY = (1f - t) * 60.dp.toPx()
    }
}

/**
 * The speech card: a rounded shell card with the avatar header, the typed line, an optional
 * detail and pill, and a small tail at the top. Stateless - the line and the number of shown
 * characters are passed in.
 */
@Composable
private fun SpeechCard(
    line: PeldetiaMeetLine,
    shown: Int,
    still: Boolean,
) {
    // Stateless: the caller supplies the line and the shared `shown` count, and this splits the
    // count between the two texts.
    val shape = RoundedCornerShape(28.dp)
    // For text length 10 and detail length 5: `shown` 12 gives main 10 and detail 2; `shown` 4
    // gives main 4 and detail 0, because -6 is clamped to 0.
    val mainShown = shown.coerceAtMost(line.text.length)
    val detailShown = (shown - line.text.length).coerceIn(0, line.detail?.length ?: 0)
    val shell = PeldetiaTheme.colors.shell
    val rose = PeldetiaTheme.colors.rose
    // The outer box lets the tail and the corner decoration overlay the card column.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The 10 dp top padding leaves room for the 12 dp tail canvas above the card, so the tail
        // overlaps the card's top edge by 2 dp.
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .peldetiaElevation(12.dp, shape)
                .clip(shape)
                .background(shell)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
                .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 18.dp)
                .semantics {
                    // Accessibility gets the full line and detail whatever the typing progress.
                    // With motion on, the polite live region announces each new line.
                    contentDescription = listOfNotNull(line.text, line.detail).joinToString(" ")
                    if (!still) liveRegion = LiveRegionMode.Polite
                },
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(PeldetiaTheme.colors.blush),
                    contentAlignment = Alignment.Center,
                ) {
                    PeldetiaFlower(
                        color = PeldetiaTheme.colors.berry,
                        filled = true,
                        modifier = Modifier.size(24.dp),
                    )
                }
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        text = "Peldetia",
                        color = PeldetiaTheme.colors.berry,
                        style = PeldetiaTypography.label.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 17.sp,
                        ),
                    )
                    Text(
                        text = "Your safety companion",
                        color = PeldetiaTheme.colors.taupe,
                        style = PeldetiaTypography.chatStatus.copy(
                            fontSize = 13.sp,
                        ),
                    )
                }
            }
            // `typed` keeps the full line in layout, so the card's height does not grow as
            // characters appear.
            Text(
                text = typed(line.text, mainShown, PeldetiaTheme.colors.cocoaInk),
                modifier = Modifier.padding(top = 14.dp),
                style = PeldetiaTypography.settingsRow.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 30.sp,
                ),
            )
            line.detail?.let { detail ->
                Text(
                    text = typed(detail, detailShown, PeldetiaTheme.colors.taupe),
                    modifier = Modifier.padding(top = 8.dp),
                    style = PeldetiaTypography.chatStatus.copy(
                        fontSize = 15.sp,
                        lineHeight = 23.sp,
                    ),
                )
            }
            line.pill?.let { pill ->
                Row(
                    modifier = Modifier
                        .padding(top = 14.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.blush.copy(alpha = 0.7f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = PeldetiaIcons.smartReplies,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = PeldetiaTheme.colors.berry,
                    )
                    Text(
                        text = pill,
                        modifier = Modifier.padding(start = 6.dp),
                        color = PeldetiaTheme.colors.cocoa,
                        style = PeldetiaTypography.chatStatus.copy(
                            fontSize = 12.sp,
                        ),
                    )
                }
            }
        }
        // A small tilted decoration in the card's bottom-right corner.
        Icon(
            imageVector = PeldetiaIcons.heroProfile,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 22.dp, bottom = 40.dp)
                .size(18.dp)
                .graphicsLayer { rotationZ = 14f },
            tint = rose,
        )
        // The speaking tail at the top of the card.
        Canvas(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(x = (-24).dp)
                .size(width = 30.dp, height = 12.dp),
        ) {
            // A triangle with its apex at the top center. Its base runs 1 px below the canvas
            // bottom so it overlaps the card and no seam shows. It is filled with the card's shell
            // color.
            val tail = Path().apply {
                moveTo(0f, size.height + 1f)
                lineTo(size.width / 2f, 0f)
                lineTo(size.width, size.height + 1f)
                close()
            }
            drawPath(tail, shell)
        }
    }
}

/** The typed look: the shown part in [color], the rest transparent, so the text keeps the
 *  size of the full line while it types out. */
private fun typed(text: String, shown: Int, color: Color): AnnotatedString = buildAnnotatedString {
    // `take` and `drop` split at the same index. `shown` 0 draws everything transparent, and any
    // `shown` at or past the length draws everything in `color`. Callers pass only non-negative
    // counts.
    withStyle(SpanStyle(color = color)) { append(text.take(shown)) }
    withStyle(SpanStyle(color = Color.Transparent)) { append(text.drop(shown)) }
}

/** Two bursts of three strokes that pop in whenever [trigger] changes. */
@Composable
internal fun EmphasisStrokes(trigger: Int, still: Boolean, modifier: Modifier = Modifier) {
    // Starts at 1, so the strokes are fully drawn if motion is off. The effect also runs on first
    // composition, so with motion the strokes pop in on entry too.
    val grow = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        if (!still) {
            grow.snapTo(0f)
            grow.animateTo(
                1f,
                spring(
                    dampingRatio = 0.45f,
                    stiffness = Spring.StiffnessMediumLow,
                ),
            )
        }
    }
    val tint = PeldetiaTheme.colors.rose
    Canvas(modifier) {
        // One growth value, overshoot included, drives stroke length, the gap from the origin and
        // opacity together.
        val g = grow.value
        val len = 13.dp.toPx() * g
        val stroke = 3.dp.toPx()
        // Two burst clusters, left and right.
        listOf(
            Offset(size.width * 0.27f, size.height * 0.20f) to -1f,
            Offset(size.width * 0.73f, size.height * 0.20f) to 1f,
        ).forEach { (origin, side) ->
            listOf(-35f, 0f, 35f).forEach { spread ->
                val angle = (if (side < 0f) 180.0 else 0.0) - spread * side - side * 20.0
                // The gap grows from 8 dp to 14 dp as `g` goes from 0 to 1, so the strokes move
                // outward as they lengthen.
                val gap = 8.dp.toPx() + 6.dp.toPx() * g
                // The angle above mirrors the two clusters. The right cluster (side 1) gets 15°,
                // -20° and -55°; the left (side -1) gets 165°, 200° and 235°. With screen y
                // pointing down, the negative and over-180° angles point upward.
                val rad = Math.toRadians(angle)
                val start = origin + Offset(
                    (cos(rad) * gap).toFloat(),
                    (sin(rad) * gap).toFloat(),
                )
                val end = start + Offset(
                    (cos(rad) * len).toFloat(),
                    (sin(rad) * len).toFloat(),
                )
                // Alpha is clamped because the spring pushes `g` above 1. Length and gap are left
                // to overshoot.
                drawLine(
                    color = tint.copy(alpha = g.coerceIn(0f, 1f) * 0.85f),
                    start = start,
                    end = end,
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** A pill with the feature's icon, or its text mark in a ringed disc, followed by a label. */
@Composable
internal fun FeatureBadge(feature: PeldetiaMeetFeature) {
    // A round pill with elevation, a shell fill and an edge border; the padding is tighter on the
    // start side, where the disc sits.
    Row(
        modifier = Modifier
            .peldetiaElevation(8.dp, CircleShape)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.shell)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape)
            .padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An icon takes priority, and the text mark is used only when the icon is null. If both
        // are null, the gradient disc shows empty text.
        val icon = feature.icon
        if (icon != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(PeldetiaTheme.colors.berry),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = PeldetiaTheme.colors.onBerry,
                )
            }
        } else {
            // Two soft rings behind a gradient disc carrying the text mark.
            Box(
                modifier = Modifier.size(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Three concentric layers (48 dp, 41 dp and 35 dp) make two faint rings, each
                // darker inward, around the disc.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.berry.copy(alpha = 0.12f)),
                )
                Box(
                    modifier = Modifier
                        .size(41.dp)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.berry.copy(alpha = 0.20f)),
                )
                Box(
                    modifier = Modifier
                        .size(35.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                listOf(PeldetiaTheme.colors.rose, PeldetiaTheme.colors.berry),
                            ),
                        )
                        .border(1.5.dp, PeldetiaTheme.colors.onBerry.copy(alpha = 0.55f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = feature.mark.orEmpty(),
                        color = PeldetiaTheme.colors.onBerry,
                        style = PeldetiaTypography.label.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp,
                            letterSpacing = 0.5.sp,
                        ),
                    )
                }
            }
        }
        Text(
            text = feature.label,
            modifier = Modifier.padding(start = 10.dp),
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.label.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            ),
        )
    }
}

/** A slightly rotated script note with a small icon and a curved underline. */
@Composable
private fun HandNote(text: String) {
    // Taken once so the icon tint and the underline share the same color.
    val rose = PeldetiaTheme.colors.rose
    Column(
        modifier = Modifier
            .widthIn(max = 176.dp)
            .graphicsLayer { rotationZ = -7f },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `fill = false` lets the text shrink to leave room for the icon within the 176 dp
            // maximum width, without being stretched when it is short.
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                color = PeldetiaTheme.colors.berry,
                style = peldetiaScript.copy(fontSize = 21.sp, lineHeight = 24.sp),
                textAlign = TextAlign.Center,
            )
            Icon(
                imageVector = PeldetiaIcons.familyAlert,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(14.dp),
                tint = rose,
            )
        }
        Canvas(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(width = 120.dp, height = 10.dp),
        ) {
            // Starts at the left at 75% height, bends toward a control point near the top middle,
            // and ends on the right at 55% height, so the line bows upward.
            val scribble = Path().apply {
                moveTo(0f, size.height * 0.75f)
                quadraticTo(size.width * 0.5f, size.height * 0.05f, size.width, size.height * 0.55f)
            }
            drawPath(
                scribble,
                color = rose.copy(alpha = 0.8f),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/** A small framed icon above a centered label. */
@Composable
private fun PerkTile(perk: PeldetiaMeetPerk, modifier: Modifier = Modifier) {
    // The caller's modifier sets the tile's width and placement; the inner frame and label size
    // are fixed.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same 14 dp rounded shape is used for the elevation, the clip and the border, so the
        // shadow and the edge follow the clip exactly.
        Box(
            modifier = Modifier
                .size(46.dp)
                .peldetiaElevation(2.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(PeldetiaTheme.colors.shell)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = perk.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = PeldetiaTheme.colors.cocoa,
            )
        }
        Text(
            text = perk.label,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(
                fontSize = 12.sp,
                lineHeight = 16.sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A rounded button chip with an icon and a label. The minimum height of 46 dp keeps the tap target
 * at least that tall. The icon has no content description, so the label carries its meaning.
 */
@Composable
internal fun MeetChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .heightIn(min = 46.dp)
            .peldetiaElevation(4.dp, CircleShape)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.shell)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 16.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = PeldetiaTheme.colors.cocoaInk,
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp),
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.label.copy(
                fontWeight = FontWeight.Medium,
                fontSize = 15.sp,
            ),
        )
    }
}

/**
 * A filled berry-colored chip. The merged semantics expose it to accessibility as a single "SOS"
 * button, which runs `onClick`.
 */
@Composable
internal fun SosChip(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 46.dp)
            .peldetiaElevation(4.dp, CircleShape)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.berry)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = "SOS" }
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text color is fixed to white rather than taken from the theme, so it stays the same
        // on the berry fill in every theme.
        Text(
            text = "SOS",
            color = Color.White,
            style = PeldetiaTypography.label.copy(
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            ),
        )
    }
}
