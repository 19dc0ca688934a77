/*
 * Draws the hands-free voice screen: a status placard, a circular portrait that doubles as the mic
 * button, ink ripples and drifting doodles behind it, then either the heard words or idea chips,
 * and optional bottom links. The caller owns all state, and VoiceListeningScreen maps the
 * ListeningState to a portrait pose, placard text and the mic's accessibility label. Only in
 * Listening does it pass a smoothed level and the trimmed words down. InkRipples and
 * ListeningDoodles each run their own infinite transition and freeze when reduced motion is on.
 * ListeningDoodles parses the path constants once and draws them through ink in a 390-wide space
 * scaled to the canvas.
 */
package com.peldetia.feature.companion

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaAliveImage
import com.peldetia.designsystem.components.PeldetiaRig
import com.peldetia.designsystem.components.PeldetiaShared
import com.peldetia.designsystem.components.peldetiaScript
import com.peldetia.designsystem.components.peldetiaSharedElement
import com.peldetia.designsystem.components.rememberPeldetiaBlink
import com.peldetia.designsystem.components.rememberPeldetiaLife
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlin.comparisons.minOf

// Doodle outlines, in the 390-wide doodle space (centered on their own origin, except the trail).
private const val BUTTERFLY = "M0 -2C-4 -10 -12 -10 -11 -4C-10 1 -4 1 0 0Z M0 -2C4 -10 12 -10 11 -4C10 1 4 1 0 0Z M0 0C-5 2 -8 7 -5 9C-2 10 -1 5 0 1Z M0 0C5 2 8 7 5 9C2 10 1 5 0 1Z M0 -4V7M0 -4C-1 -7 -2 -8 -4 -9M0 -4C1 -7 2 -8 4 -9"
private const val HEART = "M0 5C-8 -1 -6 -9 0 -4C6 -9 8 -1 0 5Z"
private const val SPARKLE = "M0 -10C1 -3 3 -1 10 0C3 1 1 3 0 10C-1 3 -3 1 -10 0C-3 -1 -1 -3 0 -10Z"
/**
 * Unlike the other outlines, the trail's coordinates are already placed in doodle space, so it is
 * drawn with only the shared translate and scale and never goes through ink.
 */
private const val TRAIL = "M54 70C68 92 40 106 30 96C20 86 38 76 42 92C46 108 32 120 24 134"

/**
 * Hands-free listening screen. [state] drives the framing: while listening the portrait takes the
 * listening pose, ink ripples follow [level] and the heard [words] show live; otherwise it rests.
 * The portrait is a tappable mic in every state (start / stop / allow).
 */
@Composable
fun VoiceListeningScreen(
    state: ListeningState,
    level: Float,
    onMicTap: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    words: String? = null,
    onTypeInstead: (() -> Unit)? = null,
    onOpenVoiceSettings: (() -> Unit)? = null,
) {
    val c = PeldetiaTheme.colors
    // Listening pose while the mic is listening, resting while paused, and the failed pose when
    // nothing was heard or the mic is blocked.
    val act = when (state) {
        ListeningState.Listening -> PeldetiaAction.Listening
        ListeningState.Paused -> PeldetiaAction.Idle
        ListeningState.NotHeard, ListeningState.MicBlocked -> PeldetiaAction.Failed
    }
    // This flag gates the ripples, the level, the caption and prompt, and the badge glyph, so
    // every other state renders the same calm frame.
    val listening = state == ListeningState.Listening
    // The initializer reads the parameter, because the local delegate named level is not in scope
    // in its own initializer. The raw value is clamped to 0..1, forced to 0 outside Listening, and
    // eased over 140 ms so ripple brightness doesn't jump between meter readings. For example, a
    // raw 1.6 becomes 1 and the ripples ease toward full amplitude.
    val level by animateFloatAsState(if (listening) level.coerceIn(0f, 1f) else 0f, tween(140), label = "micLevel")
    // Words are trimmed and kept only while listening and non-blank, so "  hi " becomes "hi",
    // while "   ", or any words while Paused, give null. That null is what switches between the
    // caption and the idea chips below.
    val heardWords = words?.trim()?.takeIf { listening && it.isNotEmpty() }

    // Status copy tracks the real mic state (idle / listening / denied / nothing heard), so the
    // placard never claims "Listening" when recording hasn't started.
    val (statusLabel, statusHint) = when (state) {
        ListeningState.Paused -> "Ready when you are" to "Tap me to talk"
        ListeningState.Listening -> "Listening…" to "Tap me when you're done"
        ListeningState.MicBlocked -> "Microphone is off" to "Tap me to allow the microphone"
        ListeningState.NotHeard -> "I didn't catch that" to "Tap me to try again, or type instead"
    }
    // Becomes the mic target's content description. Paused and NotHeard both fall through to
    // "Start listening".
    val centerCta = when (state) {
        ListeningState.Listening -> "Stop listening"
        ListeningState.MicBlocked -> "Open settings to allow the microphone"
        else -> "Start listening"
    }
    // A solid cream fill sits under a blush-to-cream radial gradient with a fixed 1400 px radius,
    // so the tint stays the same size on any screen.
    Box(modifier.fillMaxSize().background(c.cream).background(Brush.radialGradient(
        colors = listOf(c.blush.copy(alpha = 0.9f), c.cream),
        radius = 1400f,
    ))) {
        // The system-bar insets are applied inside the painted Box, so the background still fills
        // behind the status and navigation bars.
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The portrait diameter is the smallest of 60% of the width, 30% of the height and
            // 250dp. On a 360x780dp area that is min(216, 234, 250), giving 216dp.
            val portrait = minOf(maxWidth * 0.6f, maxHeight * 0.3f, 250.dp)
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Back row: the close control plus the title.
                Box(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
                    // The shadow is set before the clip so it isn't cut off. The icon has no
                    // description of its own, and the semantics "Back" label speaks for the
                    // button.
                    Box(
                        Modifier.align(Alignment.CenterStart).size(44.dp)
                            .shadow(4.dp, CircleShape,
                                ambientColor = c.cocoa.copy(alpha = 0.10f),
                                spotColor = c.cocoa.copy(alpha = 0.12f))
                            .clip(CircleShape).background(c.surface)
                            .border(1.dp, c.shellEdge, CircleShape)
                            .clickable(role = Role.Button, onClick = onClose)
                            .semantics { contentDescription = "Back" },
                        contentAlignment = Alignment.Center,
                    ) { Icon(PeldetiaLineIcons.back, null, Modifier.size(20.dp), c.cocoaInk) }
                    // The title's semantics are cleared, so screen readers skip the decorative
                    // script wordmark.
                    Text("Peldetia", Modifier.align(Alignment.Center).clearAndSetSemantics {},
                        c.berry, style = peldetiaScript.copy(fontSize = 28.sp, lineHeight = 32.sp))
                }
                // The label and hint merge into one polite live region, so a state change is
                // announced once as a single message.
                Column(
                    Modifier.padding(start = 24.dp, top = 14.dp, end = 24.dp)
                        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The eyebrow turns ink when the mic is blocked or nothing was heard.
                    Text(statusLabel.uppercase(),
                        color = if (state == ListeningState.MicBlocked ||
                            state == ListeningState.NotHeard) c.cocoaInk else c.berry,
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp),
                        textAlign = TextAlign.Center)
                    Text(statusHint, Modifier.padding(top = 4.dp),
                        c.taupe, style = PeldetiaTypography.chatStatus.copy(fontSize = 16.sp, lineHeight = 21.sp),
                        textAlign = TextAlign.Center)
                }
                // This weight and the 0.75 spacer below split the leftover height 1:3, which holds
                // the portrait in the upper part of the screen.
                Spacer(Modifier.weight(0.25f))
                // The voice control lives on the portrait: tapping her is the mic, with a badge at her shoulder.
                Box(Modifier.fillMaxWidth().height(portrait * 1.45f), contentAlignment = Alignment.Center) {
                    // Children draw in order: the doodles at the back, then the ripples, then the
                    // portrait on top.
                    ListeningDoodles(Modifier.fillMaxSize())
                    // The ripple canvas is 1.42 times the portrait wide, which InkRipples divides
                    // back out, so the innermost ring starts at the portrait's edge.
                    InkRipples(listening, level, Modifier.size(portrait * 1.42f))
                    // The mic hit-target: the circular portrait itself.
                    Box(
                        Modifier.size(portrait)
                            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = onMicTap)
                            .semantics { contentDescription = centerCta },
                    ) {
                        // The circular clip and the shared-element key are on this inner box. The
                        // badge is its sibling, so the circle doesn't cut the badge off.
                        Box(
                            Modifier.fillMaxSize().peldetiaSharedElement(PeldetiaShared.PORTRAIT)
                                .shadow(16.dp, CircleShape,
                                    ambientColor = c.cocoa.copy(alpha = 0.16f),
                                    spotColor = c.cocoa.copy(alpha = 0.22f))
                                .clip(CircleShape).background(c.blush)
                                .border(6.dp, Color.White, CircleShape),
                        ) {
                            // Home's background behind her, slightly softened.
                            Image(
                                painterResource(com.peldetia.designsystem.R.drawable.peldetia_home_background), null,
                                Modifier.fillMaxSize().graphicsLayer { alpha = 0.9f },
                                alignment = BiasAlignment(0f, -0.40f), contentScale = ContentScale.Crop,
                            )
                            // Bottom-anchored crop of the portrait, nudged slightly right.
                            Box(Modifier.align(Alignment.BottomCenter).offset(x = portrait * 0.03f).requiredWidth(portrait * 1.08f).aspectRatio(1.1070589f)) {
                                // The box around the bust is 1.08 times the portrait wide;
                                // requiredWidth lets it overflow the circle, and its height comes
                                // from the fixed aspect ratio. A 216dp portrait gives about 233 by
                                // 211dp, bottom-aligned and shifted 3% right, with the overflow
                                // cut by the circle clip.
                                PortraitBust(act)
                            }
                        }
                        // Mic badge at her shoulder: a stop square while listening, the mic glyph otherwise.
                        Box(
                            Modifier.align(Alignment.BottomEnd).offset(x = -portrait * 0.04f, y = -portrait * 0.04f)
                                .size(52.dp)
                                .shadow(6.dp, CircleShape, spotColor = c.berry.copy(alpha = 0.4f))
                                .clip(CircleShape).background(Color.White).padding(4.dp).clip(CircleShape)
                                .background(c.berry), contentAlignment = Alignment.Center,
                        ) {
                            // Padding between the two clips leaves a 4dp white ring around the
                            // berry disc. The badge is pulled 4% of the portrait inward from the
                            // bottom-end corner.
                            if (listening) Box(Modifier.size(15.dp).clip(RoundedCornerShape(3.dp)).background(Color.White))
                            else Icon(PeldetiaLineIcons.mic, null, Modifier.size(22.dp), Color.White)
                        }
                    }
                }
                // Live-words block keeps a minimum height so the layout doesn't jump when a caption
                // appears. Live speech renders as the words plus a berry caret.
                Box(Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(horizontal = 28.dp),
                    contentAlignment = Alignment.TopCenter) {
                    // The caret is a berry " |" appended to the words. The content description
                    // replaces the visible text, so the caret is never read aloud. Long speech is
                    // capped at three lines with an ellipsis.
                    if (heardWords != null) {
                        Text(
                            buildAnnotatedString { append(heardWords); withStyle(SpanStyle(color = c.berry)) { append(" |") } },
                            modifier = Modifier.semantics { contentDescription = "I heard: $heardWords" },
                            color = c.cocoaInk, textAlign = TextAlign.Center,
                            style = PeldetiaTypography.homeIntro.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium, lineHeight = 31.sp),
                            maxLines = 3, overflow = TextOverflow.Ellipsis)
                    } else if (listening) {
                        // This prompt shows only while listening with nothing heard yet. In other
                        // states the block stays empty but keeps its 76dp minimum height.
                        Text("I'm here. Just say what you need.",
                            color = c.berry.copy(alpha = 0.85f), textAlign = TextAlign.Center,
                            style = peldetiaScript.copy(fontSize = 23.sp, lineHeight = 28.sp))
                    }
                }
                // Idea chips show while nothing has been heard.
                if (heardWords == null) {
                    // Shows whenever heardWords is null: in every non-listening state and while
                    // listening before any words arrive.
                    Text("TRY SAYING", Modifier.padding(top = 6.dp),
                        c.taupe, style = PeldetiaTypography.chatStatus.copy(fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp))
                    IdeaChips(Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp))
                }
                Spacer(Modifier.weight(0.75f))
                // Each link appears only when its callback is given. With neither, the row is
                // empty, but its bottom padding still applies.
                Row(Modifier.padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (onTypeInstead != null) BottomLink(PeldetiaLineIcons.chat, "Type instead", onTypeInstead)
                    if (onOpenVoiceSettings != null) BottomLink(PeldetiaLineIcons.sliders, "Voice settings", onOpenVoiceSettings)
                }
            }
        }
    }
}

/**
 * Peldetia's resting portrait, bottom-anchored in its box, with blinking eyes and the life rig driven
 * by [action].
 */
@Composable
private fun PortraitBust(action: PeldetiaAction) {
    // The single rest bitmap is served for every pose. The pose comes from the rig, and the eyes
    // come from the blink overlays.
    val bmp = ImageBitmap.imageResource(com.peldetia.designsystem.R.drawable.peldetia_home_rest)
    // Given the half-closed and closed eye overlays along with the two numbers it takes; the
    // result is called per pose below.
    val blink = rememberPeldetiaBlink(
        com.peldetia.designsystem.R.drawable.peldetia_home_blink_half_eyes,
        com.peldetia.designsystem.R.drawable.peldetia_home_blink_closed_eyes,
        322, 188,
    )
    // The life state follows action, so the portrait's movement changes whenever ListeningState
    // maps to a new PeldetiaAction.
    val state = rememberPeldetiaLife(action)
    // The blink is drawn as an overlay for whatever pose the rig reports, so blinking runs on top
    // of the life motion.
    PeldetiaAliveImage(
        frame = { bmp }, rig = PeldetiaRig.homeRest, life = state,
        modifier = Modifier.fillMaxSize(), alignment = Alignment.BottomCenter,
        overlay = { pose -> blink(pose) },
    )
}

/** Three ink rings emanating from the portrait while she listens. */
@Composable
private fun InkRipples(listening: Boolean, level: Float, modifier: Modifier) {
    // Returning before the transition is created drops the ripple animation when listening stops,
    // so it starts over from phase 0 the next time.
    if (!listening) return
    val ink = PeldetiaTheme.colors.cocoaInk
    val reduce = rememberIsReduceMotionEnabled()
    val transition = rememberInfiniteTransition(label = "ripples")
    // Accessibility: frozen, evenly-spaced ripple frames (still age cues, no motion).
    val phase by transition.animateFloat(
        0f, if (reduce) 0f else 1f,
        infiniteRepeatable(tween(3_000, easing = LinearEasing), RepeatMode.Restart), label = "ripplePhase",
    )
    // The ripples are decorative, so their semantics are cleared.
    Canvas(modifier.clearAndSetSemantics {}) {
        // Dividing by 1.42 undoes the canvas oversizing, so maxR equals the portrait's radius. The
        // largest ring, at 1.42 × maxR, just touches the canvas edge.
        val maxR = size.minDimension / 2f / 1.42f
        // Amplitude runs from 0.25 in silence to 1 at full level, so the rings never vanish
        // completely while listening.
        val amplitude = 0.25f + 0.75f * level          // she breathes visibly with your voice
        // The three rings are staggered by a third of a cycle. At phase 0.8 they sit at p = 0.8,
        // 0.133 and 0.467. With reduced motion they freeze at 0.25, 0.5 and 0.75.
        repeat(3) { i ->
            val p = if (reduce) (i + 1) / 4f else (phase + i / 3f) % 1f
            val r = maxR * (1f + 0.42f * p)
            // Alpha fades as a ring grows. At p = 0.5 and level 0 it is 0.5 × 0.5 × 0.25 = 0.0625,
            // and the width stays a fixed 1.2dp at every radius.
            drawCircle(
                color = ink.copy(alpha = (1f - p) * 0.5f * amplitude),
                radius = r,
                style = Stroke(width = 1.2.dp.toPx()),
            )
        }
    }
}

/** "TRY SAYING" idea pills: quiet wrapping soft cards, centered under the speech line. */
@Composable
private fun IdeaChips(modifier: Modifier = Modifier) {
    val c = PeldetiaTheme.colors
    // FlowRow wraps the pills onto as many rows as the width needs, with each row centered and 8dp
    // gaps both ways.
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each fixed suggestion is wrapped in curly quotes. The shadow comes before the clip so it
        // isn't cut off by the rounded card.
        listOf(
            "How does SOS work?",
            "Help me feel calmer",
            "What's in a go-bag?",
            "Help with schoolwork",
        ).forEach { chip ->
            Text("\u201C$chip\u201D",
                modifier = Modifier
                    .shadow(2.dp, RoundedCornerShape(18.dp),
                        ambientColor = c.cocoa.copy(alpha = 0.08f), spotColor = c.cocoa.copy(alpha = 0.10f))
                    .clip(RoundedCornerShape(18.dp)).background(c.surface)
                    .border(1.dp, c.shellEdge, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = c.cocoaInk, style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 17.sp))
        }
    }
}

/** Compact paper tab (typed entry + voice settings). */
@Composable
private fun BottomLink(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = PeldetiaTheme.colors
    // The 48dp minimum height keeps a full touch target. Clickable comes after the clip so the
    // ripple stays inside the pill, and before the padding so the whole pill is tappable.
    Row(
        Modifier.heightIn(min = PeldetiaSpacing.minTouchTarget)
            .clip(RoundedCornerShape(24.dp)).background(c.surface)
            .border(1.dp, c.shellEdge, RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, so the label text alone names the button.
        Icon(icon, null, Modifier.size(18.dp), c.cocoaInk)
        Text(label, Modifier.padding(start = 8.dp), c.cocoaInk,
            style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Faint drifting doodles (butterfly / sparkle / heart + a dashed trail) behind the portrait. Drawn in
 * a 390-wide space and scaled to the canvas width, so they keep their proportions.
 */
@Composable
private fun ListeningDoodles(modifier: Modifier) {
    // A 75% ink alpha is the base that the trail and ink multiply further.
    val line = PeldetiaTheme.colors.cocoaInk.copy(alpha = 0.75f)
    // The paths are parsed once per composition lifetime. One PathParser is reused, and clear()
    // empties its nodes so each path doesn't also contain the previous ones. The destructuring
    // relies on the list order BUTTERFLY, SPARKLE, HEART, TRAIL.
    val (butterfly, sparkle, heart, trail) = remember {
        val parser = PathParser()
        listOf(BUTTERFLY, SPARKLE, HEART, TRAIL).map { d ->
            val path = parser.parsePathString(d).toPath()
            parser.clear()
            path
        }
    }
    val reduce = rememberIsReduceMotionEnabled()
    val transition = rememberInfiniteTransition(label = "voiceDoodles")
    // Drift, slow and twinkle run on different periods (3.5, 4.5 and 2.5 s), so the doodles never
    // move in step. Under reduced motion each one animates from a value to itself and stays still.
    val drift by transition.animateFloat(
        0f, if (reduce) 0f else 1f,
        infiniteRepeatable(tween(3_500, easing = EaseInOut), RepeatMode.Reverse), label = "float",
    )
    val slow by transition.animateFloat(
        0f, if (reduce) 0f else 1f,
        infiniteRepeatable(tween(4_500, easing = EaseInOut), RepeatMode.Reverse), label = "slow",
    )
    // Reduced motion pins twinkle at 1 rather than 0, so the sparkle stays at full size and
    // opacity instead of fading.
    val twinkle by transition.animateFloat(
        if (reduce) 1f else 0f, 1f,
        infiniteRepeatable(tween(2_500, easing = EaseInOut), RepeatMode.Reverse), label = "twinkle",
    )
    // Dash restarts linearly every 6 s, and its full travel matches one dash period, so the march
    // loops without a visible jump.
    val dash by transition.animateFloat(
        0f, if (reduce) 0f else 1f,
        infiniteRepeatable(tween(6_000, easing = LinearEasing), RepeatMode.Restart), label = "dash",
    )
    // The doodles are decorative, so their semantics are cleared.
    Canvas(modifier.clearAndSetSemantics {}) {
        // f maps doodle units to pixels: a 780 px wide canvas gives f = 2.
        val f = size.width / 390f
        // yPx places doodle y = 165 at the canvas's vertical center. For a 900 px tall canvas with
        // f = 2 that is 450 - 330 = 120 px.
        val yPx = size.height / 2f - 165f * f
        val sw = 1.1.dp.toPx()
        // The trail is drawn in place, its dashes marching along it.
        withTransform({ translate(0f, yPx); scale(f, f, Offset.Zero) }) {
            // The stroke width is divided by f so it renders as sw pixels after scaling. The dash
            // pattern is 1.5 on and 5 off in doodle units, a 6.5 period, and the phase shifts by
            // exactly that period each cycle.
            drawPath(trail, line.copy(alpha = line.alpha * 0.7f),
                style = Stroke(width = sw / f, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5f, 5f), dash * -6.5f)))
        }
        // The butterfly drifts from x 52 to 55 and y 46 to 41 at scale 1.3, tilting from -18 to
        // -14 degrees.
        ink(f, yPx, line, sw, butterfly, drift * 3f + 52f, 46f - drift * 5f, 1.3f, deg = drift * 4f - 18f)
        // The sparkle stays fixed at (346, 40) and pulses between scale 0.6375 and 0.75 and alpha
        // 0.35 and 1.
        ink(f, yPx, line, sw, sparkle, 346f, 40f, (twinkle * 0.15f + 0.85f) * 0.75f, a = twinkle * 0.65f + 0.35f)
        // The heart drifts from x 348 to 350 and rises from y 250 to 246, turning up to 3 degrees.
        ink(f, yPx, line, sw, heart, slow * 2f + 348f, 250f - slow * 4f, 0.75f, deg = slow * 3f)
    }
}

/** Strokes [path] at ([x], [y]) of the 390-wide doodle space, scaled by [s], rotated [deg], alpha times [a]. */
private fun DrawScope.ink(f: Float, yPx: Float, line: Color, sw: Float, path: Path, x: Float, y: Float, s: Float, deg: Float = 0f, a: Float = 1f) {
    // Transforms apply right to left, so the path is scaled by k, rotated about its own origin,
    // then moved into place. Dividing the stroke by k keeps the line sw pixels wide for any s and
    // f: with f = 2 and s = 1.3, k = 2.6 and the stroke is sw / 2.6 path units.
    val k = s * f
    withTransform({ translate(x * f, yPx + y * f); rotate(deg, Offset.Zero); scale(k, k, Offset.Zero) }) { drawPath(path, line.copy(alpha = line.alpha * a), style = Stroke(width = sw / k, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
}
