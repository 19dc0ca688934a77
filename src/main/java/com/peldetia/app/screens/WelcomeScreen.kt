/*
 * Builds the welcome screen: a cream photo backdrop, a translucent wash over its top, and content
 * driven by one entrance timeline. WelcomeScreen owns a single Animatable that runs linearly from
 * 0 to 1, or sits at 1 when reduce motion is on, and hands its current value to WelcomeContent.
 * slice maps a sub-range of that value onto its own eased 0..1, and rise turns such a progress
 * into a fade and lift. The rest are drawing and layout helpers: the action pill and emergency
 * link, a flower divider, sparkles, layered waves, a bottom fade, and a modifier that lets content
 * hang past its box's bottom edge.
 */
package com.peldetia.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.R
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaLogo
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPhotoBackdrop
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlin.math.cos
import kotlin.math.sin

/**
 * Share of the screen height the top wash covers, applied through fillMaxHeight in WelcomeScreen.
 */
private const val TOP_WASH_FRACTION = 0.42f
private const val BUTTON_WIDTH_FRACTION = 0.72f
private const val LOGO_TOP_FRACTION = 0.035f
private const val COMPACT_LOGO_TOP_FRACTION = 0.015f
private const val MASCOT_ASPECT_RATIO = 1.1070589f
private const val MASCOT_MAX_WIDTH_FRACTION = 1.12f

/**
 * Duration of the master timeline; with linear easing, 550 ms in gives t = 0.5, and any
 * per-element easing comes later from slice.
 */
private const val ENTRANCE_MILLIS = 1100

internal val LOGO_SIZE = 76.dp

internal val BUTTON_HEIGHT = 58.dp

internal val WORDMARK_SIZE = 52.sp

internal val TAGLINE_SIZE = 18.sp

internal val TAGLINE_LINE_HEIGHT = 24.sp

internal val MASCOT_SINK = 44.dp

private val RULE_LENGTH = 56.dp

internal val WAVE_RISE = 84.dp

internal val COMPACT_HEIGHT = 720.dp

/**
 * Only onGetStarted is required; the caller's modifier is applied first, ahead of the full-size
 * fill and the cream background.
 */
@Composable
fun WelcomeScreen(
    onGetStarted: () -> Unit,
    onLogIn: () -> Unit = {},
    onEmergencyCall: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = rememberIsReduceMotionEnabled()
    // remember keeps one Animatable across recompositions, so the starting value is chosen once;
    // starting at 1 under reduce motion makes everything derived from t render in its final state
    // on the first frame.
    val timeline = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Keyed on reduceMotion, so the effect restarts when that setting changes; animateTo runs from
    // the current value to 1.
    LaunchedEffect(reduceMotion) {
        if (!reduceMotion) {
            timeline.animateTo(
                targetValue = 1f,
                animationSpec = tween(ENTRANCE_MILLIS, easing = LinearEasing),
            )
        } else {
            timeline.snapTo(1f)
        }
    }
    // Reading value during composition subscribes WelcomeScreen to every animation frame, so it
    // recomposes as t advances.
    val t = timeline.value

    PeldetiaPhotoBackdrop(
        modifier = modifier
            .fillMaxSize()
            .background(PeldetiaTheme.colors.cream),
    ) {
        // A translucent cream wash over the top part of the backdrop.
        TopWash(Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight(TOP_WASH_FRACTION))
        // The full-size BoxWithConstraints makes the available width and height known while
        // WelcomeContent is composed.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            WelcomeContent(t, onGetStarted, onLogIn, onEmergencyCall)
        }
    }
}

/**
 * Everything above the backdrop, each part entering on its own slice of [t]: the logo, wordmark,
 * flower rule and tagline from the top, the sitting mascot sunk into the waves, and the waves
 * carrying the actions at the bottom. On short screens (below COMPACT_HEIGHT) the logo sits higher.
 */
@Composable
private fun BoxWithConstraintsScope.WelcomeContent(
    t: Float,
    onGetStarted: () -> Unit,
    onLogIn: () -> Unit,
    onEmergencyCall: (() -> Unit)?,
) {
    val compact = maxHeight < COMPACT_HEIGHT
    val mascotWidth = minOf(maxWidth * MASCOT_MAX_WIDTH_FRACTION, maxHeight * 0.5f * MASCOT_ASPECT_RATIO)
    val cream = PeldetiaTheme.colors.cream
    val ink = PeldetiaTheme.colors.ink
    Column(
        Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .padding(top = maxHeight * if (compact) COMPACT_LOGO_TOP_FRACTION else LOGO_TOP_FRACTION),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PeldetiaLogo(Modifier.size(LOGO_SIZE).rise(slice(t, 0f, 0.35f)))
        Text(
            text = "Peldetia",
            modifier = Modifier.rise(slice(t, 0.1f, 0.45f)),
            color = ink,
            style = PeldetiaTypography.welcomeWordmark.copy(fontSize = WORDMARK_SIZE, lineHeight = WORDMARK_SIZE),
        )
        FlowerRule(Modifier.padding(vertical = 10.dp).rise(slice(t, 0.2f, 0.55f)))
        Text(
            text = "A calm friend by your side,\nready when you need help.",
            modifier = Modifier.rise(slice(t, 0.3f, 0.65f)),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.welcomeTagline.copy(fontSize = TAGLINE_SIZE, lineHeight = TAGLINE_LINE_HEIGHT),
        )
    }
    Sparkles(Modifier.fillMaxSize().rise(slice(t, 0.45f, 0.8f)))
    // The mascot stands on the waves: its bottom MASCOT_SINK hangs below its box and fades out.
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.peldetia_sitting),
            contentDescription = null,
            modifier = Modifier
                .width(mascotWidth)
                .sinkBelow(MASCOT_SINK)
                .aspectRatio(MASCOT_ASPECT_RATIO)
                .fadeOutBottom()
                .rise(slice(t, 0.25f, 0.7f)),
            contentScale = ContentScale.Fit,
        )
        Column(
            Modifier
                .fillMaxWidth()
                .drawBehind { drawWaves(WAVE_RISE.toPx(), cream) }
                .padding(top = 8.dp, bottom = if (compact) 16.dp else 32.dp)
                .rise(slice(t, 0.5f, 1f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GetStartedPill(onGetStarted, Modifier.fillMaxWidth(BUTTON_WIDTH_FRACTION).height(BUTTON_HEIGHT))
            Text(
                text = "I already have an account",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .heightIn(min = 48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onLogIn)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                color = ink,
                style = PeldetiaTypography.label.copy(fontSize = 16.sp),
            )
            onEmergencyCall?.let { EmergencyCallLink(it) }
        }
    }
}

/**
 * A link that starts the emergency flow, announced to accessibility services as "Start SOS".
 */
@Composable
internal fun EmergencyCallLink(onClick: () -> Unit) {
    val emergencyRed = PeldetiaTheme.colors.colorEmergencyActive
    // heightIn keeps the touch target at least 52dp tall. Clip comes before clickable so the
    // ripple stays inside the pill shape, and the horizontal padding comes after it so the padding
    // is still part of the tappable area.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = "Start SOS",
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside the icon and the "Start SOS" click label
        // already say what the link does.
        Icon(
            imageVector = PeldetiaIcons.callPhone,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = emergencyRed,
        )
        Text(
            text = "Emergency? Get help now",
            modifier = Modifier.padding(start = 8.dp),
            color = emergencyRed,
            style = PeldetiaTypography.label.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * The primary action: a deep-rose pill with a label and an arrow.
 */
@Composable
internal fun GetStartedPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val rose = PeldetiaTheme.colors.roseDeep
    val onRose = PeldetiaTheme.colors.onRoseDeep
    // The shadow is applied before the clip so it is not cut off. The fill fades from rose
    // lightened 12% toward white at the top to plain rose at the bottom.
    Box(
        modifier = modifier
            .shadow(
                elevation = 12.dp,
                shape = CircleShape,
                ambientColor = rose,
                spotColor = rose,
            )
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    listOf(lerp(rose, Color.White, 0.12f), rose),
                ),
            )
            .border(1.dp, onRose.copy(alpha = 0.25f), CircleShape)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Get Started", color = onRose, style = PeldetiaTypography.pillLabel)
            Canvas(Modifier.size(18.dp, 14.dp)) {
                val w = size.width
                val h = size.height
                val stroke = 1.6.dp.toPx()
                // Thin shaft with an open chevron head.
                drawLine(onRose, Offset(0f, h / 2), Offset(w, h / 2), stroke, StrokeCap.Round)
                // Chevron arms run from the tip at the right middle back to 58% of the width, at
                // the top and bottom edges; at 18dp wide, each arm reaches back about 7.6dp.
                drawLine(onRose, Offset(w, h / 2), Offset(w * 0.58f, 0f), stroke, StrokeCap.Round)
                drawLine(onRose, Offset(w, h / 2), Offset(w * 0.58f, h), stroke, StrokeCap.Round)
            }
        }
    }
}

/**
 * Horizontal divider of two translucent taupe hairlines with a 16dp logo between them; total width
 * is 56 + 10 + 16 + 10 + 56 = 148dp.
 */
@Composable
internal fun FlowerRule(modifier: Modifier = Modifier) {
    val line = PeldetiaTheme.colors.taupe.copy(alpha = 0.45f)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(RULE_LENGTH).height(1.dp).background(line))
        PeldetiaLogo(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .size(16.dp),
        )
        Box(Modifier.width(RULE_LENGTH).height(1.dp).background(line))
    }
}

/**
 * Fades from 70% cream at the top, through 45% at 60% of its height, to transparent at the bottom,
 * so the wash leaves no visible edge.
 */
@Composable
private fun TopWash(modifier: Modifier = Modifier) {
    val cream = PeldetiaTheme.colors.cream
    Box(
        modifier.background(
            Brush.verticalGradient(
                0f to cream.copy(alpha = 0.70f),
                0.6f to cream.copy(alpha = 0.45f),
                1f to Color.Transparent,
            ),
        ),
    )
}

@Composable
internal fun Sparkles(modifier: Modifier = Modifier) {
    val berry = PeldetiaTheme.colors.berry.copy(alpha = 0.55f)
    BoxWithConstraints(modifier) {
        // The logo sits 38% of the available height down from the top and 34dp in from the right
        // edge.
        val topOffset = maxHeight * 0.38f
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val origin = Offset(w * 0.79f, h * 0.10f)
            val strokeWidth = 2.2.dp.toPx()
            val len = 14.dp.toPx()
            // Angles are in degrees with y pointing down, so negative angles point up and to the
            // right. Each stroke starts 0.6 of its length out from the origin, leaving a gap at
            // the centre. For -60°, dx = 7dp and dy ≈ -12.1dp, so the stroke runs from about (4.2,
            // -7.3)dp to (11.2, -19.4)dp relative to the origin.
            for (angle in listOf(-60f, -25f, 10f)) {
                val rad = Math.toRadians(angle.toDouble())
                val dx = cos(rad).toFloat() * len
                val dy = sin(rad).toFloat() * len
                val start = Offset(origin.x + dx * 0.6f, origin.y + dy * 0.6f)
                val end = Offset(start.x + dx, start.y + dy)
                drawLine(berry, start, end, strokeWidth, StrokeCap.Round)
            }
        }
        PeldetiaLogo(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topOffset, end = 34.dp)
                .size(26.dp),
        )
    }
}

/**
 * Draws two wave shapes whose crests rise up to [rise] pixels above the top of the
 * drawing area and which fill everything below down to the bottom edge.
 */
private fun DrawScope.drawWaves(rise: Float, color: Color) {
    val w = size.width
    val h = size.height
    // Two shorelines: a lighter wash behind and a fuller one in front.
    val back = Path().apply {
        // Negative y lies above the drawing area, so the crests show only if the drawing is not
        // clipped. With rise = 100px, this back curve starts 70px above the top at the left edge
        // and ends 100px above it at the right edge.
        moveTo(0f, -rise * 0.7f)
        cubicTo(w * 0.30f, -rise * 1.2f, w * 0.66f, -rise * 0.45f, w, -rise)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    // The gradient runs from 80% alpha at the highest control point to 97% at the top edge; below
    // y = 0 the brush keeps its last colour.
    drawPath(
        back,
        Brush.verticalGradient(
            listOf(color.copy(alpha = 0.80f), color.copy(alpha = 0.97f)),
            startY = -rise * 1.2f,
            endY = 0f,
        ),
    )
    // The front crest sits lower: with rise = 100px it runs from 30px above the top at the left
    // edge to 50px above it at the right, so the back wave still shows above it.
    val front = Path().apply {
        moveTo(0f, -rise * 0.3f)
        cubicTo(w * 0.34f, -rise * 0.05f, w * 0.62f, -rise * 0.8f, w, -rise * 0.5f)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    // This gradient ends 0.2 × rise below the top edge, so the front wave becomes fully opaque
    // just inside the drawing area.
    drawPath(
        front,
        Brush.verticalGradient(
            listOf(color.copy(alpha = 0.96f), color),
            startY = -rise * 0.8f,
            endY = rise * 0.2f,
        ),
    )
}

/**
 * Dissolve the bottom of the content rather than cut it. Drawn to an offscreen
 * layer so `DstIn` erases the content's own alpha and not whatever sits beneath it.
 */
internal fun Modifier.fadeOutBottom(): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn first and then masked. DstIn keeps each content pixel scaled by the
            // mask's alpha: fully kept down to 64% of the height, fading to fully erased at 93%,
            // and erased below that.
            drawContent()
            drawRect(
                brush = Brush.verticalGradient(
                    0.64f to Color.Black,
                    0.93f to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

/**
 * Let the content grow [depth] taller than the bounded max height, but report a
 * height [depth] shorter than the content and place it at the top, so the content's
 * bottom edge falls outside the box.
 */
private fun Modifier.sinkBelow(depth: Dp): Modifier = layout { measurable, constraints ->
    val extra = depth.roundToPx()
    // The max height is enlarged only when it is bounded; adding to an infinite maximum would
    // overflow the integer.
    val placeable = measurable.measure(
        constraints.copy(
            maxHeight = if (constraints.hasBoundedHeight) {
                constraints.maxHeight + extra
            } else {
                constraints.maxHeight
            },
        ),
    )
    // The reported height is shrunk by depth and floored at 0. For example, 500px of content with
    // a 44px depth reports 456px, so the bottom 44px extend below the box.
    layout(placeable.width, (placeable.height - extra).coerceAtLeast(0)) {
        // Placing at the origin keeps the top edge aligned, so all of the overflow falls at the
        // bottom.
        placeable.place(0, 0)
    }
}

/** Fade in and lift by 10dp as [progress] goes from 0 to 1. */
internal fun Modifier.rise(progress: Float): Modifier = graphicsLayer {
    // At progress 0 the content is invisible and sits 10dp lower; at 0.5 it is half transparent
    // and 5dp lower. graphicsLayer changes only drawing, so layout and the space the content takes
    // are unaffected.
    alpha = progress
    translationY = (1f - progress) * 10.dp.toPx()
}

/** A slice of the master timeline, remapped onto its own 0..1. */
internal fun slice(master: Float, start: Float, end: Float): Float =
    PeldetiaMotion.easingEntrance.transform(((master - start) / (end - start)).coerceIn(0f, 1f))
