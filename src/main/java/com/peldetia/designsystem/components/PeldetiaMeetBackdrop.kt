/*
 * Draws one step of a step-by-step introduction screen: a top bar holding an SOS chip or a tagline
 * plus a Skip chip, the mascot art with its note and feature chip, the current line typed out with
 * its perks, a progress dot row with an advance button, and an optional footer. The caller owns
 * every piece of state (line indices, typing flag, mascot frame, life pose) and this composable
 * only reads them, reporting taps through onSos, onAdvance and onFinish. The mascot frame arrives
 * as a MutableState and is read during drawing, so pose changes redraw the art without rebuilding
 * the layout.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation

/**
 * Both lineIndex and shownLineIndex index straight into lines, so each must be inside
 * lines.indices or the lookup throws. The note and feature come from line, while the text and
 * perks come from lines[lineIndex], so the caller must keep line and lineIndex pointing at the
 * same entry.
 */
@Composable
internal fun BoxScope.PeldetiaMeetBackdrop(
    line: PeldetiaMeetLine,
    frame: MutableState<MeetFrame>,
    lines: List<PeldetiaMeetLine>,
    lineIndex: Int,
    shownLineIndex: Int,
    typing: Boolean,
    isLastLine: Boolean,
    reduceMotion: Boolean,
    lifeState: State<PeldetiaLifePose>,
    footer: String?,
    lineTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform,
    onSos: (() -> Unit)?,
    onAdvance: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When an SOS handler is given, the chip replaces the tagline, and the weighted spacer
            // pushes the Skip chip to the far end.
            if (onSos != null) {
                SosChip(onSos)
                Spacer(Modifier.weight(1f))
            } else {
                // Weight 1f lets the tagline column take all the width the Skip chip leaves, so
                // Skip still sits at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(
                        Modifier
                            .size(width = 22.dp, height = 2.dp)
                            .background(PeldetiaTheme.colors.taupe.copy(alpha = 0.5f)),
                    )
                    Text(
                        text = "Your safety companion",
                        modifier = Modifier.padding(top = 8.dp),
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, letterSpacing = 0.6.sp),
                        color = PeldetiaTheme.colors.cocoa,
                    )
                }
            }
            // Skip calls onFinish rather than onAdvance, so it ends the sequence directly; on the
            // last line it is hidden and only the main button remains.
            if (!isLastLine) {
                MeetChip(PeldetiaIcons.skipForward, "Skip", onFinish)
            }
        }

        // Together with the 0.4f spacer further down, free height is split 1 : 0.4, which keeps
        // the art and text below centre; for example, 140dp of free height gives 100dp above and
        // 40dp below.
        Spacer(Modifier.weight(1f))

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
            // Shared by the mascot and the emphasis strokes so both fill the same box. Width is
            // 92% of the row capped at 380dp, and height is width / 1.24; for example, a 320dp row
            // gives 294.4dp wide and about 237.4dp tall.
            val artMod = Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth(0.92f)
                .aspectRatio(PELDETIA_MASCOT_ASPECT_RATIO)
            PeldetiaMascot(
                state = PeldetiaMascotState.Neutral,
                // The frame is read inside the layer block so its changes skip recomposition.
                modifier = artMod.meetEntrance(reduceMotion).graphicsLayer {
                    val value = frame.value
                    // A bottom-centre origin makes scaling grow from the mascot's base, and the
                    // negative translation lifts it upward by liftDp converted to pixels with the
                    // layer's density.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    translationY = -value.liftDp.dp.toPx()
                    scaleX = value.scaleX
                    scaleY = value.scaleY
                },
                pose = lifeState,
            )
            // Declared after the mascot, so the strokes draw on top of it.
            EmphasisStrokes(lineIndex, reduceMotion, artMod)

            // Keyed on the note text. A new note fades in over 400ms after a 200ms delay while the
            // old one fades out in 160ms, so the two barely overlap; with reduceMotion both fades
            // take zero time and the swap is instant.
            AnimatedContent(
                targetState = line.note,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-22).dp),
                transitionSpec = {
                    if (reduceMotion) (fadeIn(tween(0)) togetherWith fadeOut(tween(0)))
                    else (fadeIn(tween(400, delayMillis = 200)) togetherWith fadeOut(tween(160)))
                },
                label = "meetNote",
            ) { note ->
                Text(text = note.orEmpty(), style = PeldetiaTypography.mascotNote, color = PeldetiaTheme.colors.mushroom)
            }

            // A null feature renders nothing, so moving between a feature and none still animates.
            // The 0.5 damping ratio lets the incoming chip overshoot its size before settling.
            AnimatedContent(
                targetState = line.feature,
                modifier = Modifier.align(Alignment.CenterEnd).offset(y = 64.dp),
                transitionSpec = {
                    if (reduceMotion) (fadeIn(tween(0)) togetherWith fadeOut(tween(0)))
                    else (scaleIn(
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
                        initialScale = 0.4f,
                    ) + fadeIn(tween(180))) togetherWith (scaleOut(
                        animationSpec = tween(160),
                        targetScale = 0.6f,
                    ) + fadeOut(tween(160)))
                },
                label = "meetFeature",
            ) { feature ->
                feature?.let { FeatureBadge(it) }
            }
        }

        // Keyed on lineIndex with the caller's transition, so a line change animates the whole
        // text block, cursor included.
        AnimatedContent(
            targetState = lineIndex,
            modifier = Modifier.offset(y = (-30).dp),
            transitionSpec = lineTransition,
            label = "meetLine",
        ) { targetIndex ->
            val target = lines[targetIndex]
            // While typing, the string shown comes from the line at shownLineIndex rather than the
            // target. The cursor appears only while that string is shorter than the target's text;
            // for example, 12 of 40 characters shows it, and 40 of 40 hides it. When not typing,
            // the full target text is shown with no cursor.
            val text = if (typing) lines[shownLineIndex].text else target.text
            val growing = typing && text.length < target.text.length
            val emphasis = target.emphasis
            // Remembered on both text and emphasis, so the annotated string is rebuilt only when
            // either of them changes, not on every recomposition.
            val annotated = remember(text, emphasis) { meetLineAnnotated(text, emphasis) }
            val gradientBrush = Brush.linearGradient(
                colors = listOf(PeldetiaTheme.colors.berry, PeldetiaTheme.colors.berryDeep),
                start = Offset(0f, 0f),
                end = Offset(1f, 0f),
            )
            // The gradient modifier is enabled only when the target line has emphasis, so plain
            // lines draw in the solid cocoa colour.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = annotated,
                    modifier = Modifier.weight(1f, fill = false).padding(horizontal = 12.dp).meetLineGradient(
                        enabled = target.emphasis != null,
                        reduceMotion = reduceMotion,
                        brush = gradientBrush,
                    ),
                    textAlign = TextAlign.Center,
                    style = PeldetiaTypography.onboardingTitle.copy(lineHeight = 32.sp),
                    color = PeldetiaTheme.colors.cocoa,
                )
                if (growing) {
                    Text(
                        text = "|",
                        modifier = Modifier.alpha(meetCursorAlpha(reduceMotion)),
                        style = PeldetiaTypography.onboardingTitle,
                        color = PeldetiaTheme.colors.berry,
                    )
                }
            }
        }

        // Uses the same lineIndex key and transition as the text, so the perks row moves in step
        // with its line.
        AnimatedContent(
            targetState = lineIndex,
            modifier = Modifier.offset(y = (-14).dp),
            transitionSpec = lineTransition,
            label = "meetPerks",
        ) { targetIndex ->
            val perks = lines[targetIndex].perks
            // An empty perks list renders nothing inside the transition, which leaves a blank
            // slot.
            if (perks.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A bullet is placed only before items after the first, so three perks lay out
                    // as perk • perk • perk.
                    perks.forEachIndexed { index, perk ->
                        if (index > 0) {
                            Box(modifier = Modifier.padding(horizontal = 10.dp)) {
                                Text(text = "•", style = PeldetiaTypography.meta, color = PeldetiaTheme.colors.taupe)
                            }
                        }
                        Box {
                            Text(
                                text = perk.label,
                                style = PeldetiaTypography.meta.copy(fontWeight = FontWeight.SemiBold),
                                color = PeldetiaTheme.colors.mushroom,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.weight(0.4f))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per line. The current dot animates from 8 to 26 wide over 250ms while
                // the others shrink back to 8; with reduceMotion the duration is 0 and the widths
                // jump.
                lines.indices.forEach { index ->
                    val width by animateFloatAsState(
                        targetValue = if (index == lineIndex) 26f else 8f,
                        animationSpec = tween(if (reduceMotion) 0 else 250),
                        label = "meetDot",
                    )
                    Box(
                        Modifier
                            .size(width = width.dp, height = 8.dp)
                            .clip(CircleShape)
                            .background(if (index == lineIndex) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blushDeep),
                    )
                }
            }
            // Pushes the advance button to the trailing edge, opposite the dots.
            Spacer(Modifier.weight(1f))
            // The elevation is applied before the clip so its shadow is not cut off. The clip
            // comes before the background and the click handling so both the fill and the ripple
            // follow the pill shape.
            Row(
                modifier = Modifier
                    .heightIn(min = 56.dp)
                    .peldetiaElevation(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(PeldetiaTheme.colors.berry)
                    .clickable(role = Role.Button, onClick = onAdvance)
                    .padding(start = 30.dp, end = 26.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing takes priority, so "Skip ahead" shows even on the last line. Every label
                // sends the same onAdvance, and the caller decides what a tap means in each state.
                val label = if (typing) "Skip ahead" else if (isLastLine) "Let's go" else "Next"
                Text(
                    text = label,
                    style = PeldetiaTypography.label.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    color = PeldetiaTheme.colors.onBerry,
                )
                // The icon has no content description because the text label beside it already
                // names the action.
                Icon(
                    imageVector = PeldetiaIcons.arrowForward,
                    contentDescription = null,
                    tint = PeldetiaTheme.colors.onBerry,
                    modifier = Modifier.padding(start = 10.dp).size(22.dp),
                )
            }
        }

        // The footer is framed by two short hairlines at 35% taupe on either side of the text.
        if (footer != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(width = 44.dp, height = 1.dp).background(PeldetiaTheme.colors.taupe.copy(alpha = 0.35f)))
                Text(
                    text = footer,
                    modifier = Modifier.padding(horizontal = 14.dp),
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = PeldetiaTheme.colors.taupe,
                    textAlign = TextAlign.Center,
                )
                Box(Modifier.size(width = 44.dp, height = 1.dp).background(PeldetiaTheme.colors.taupe.copy(alpha = 0.35f)))
            }
        } else {
            // Without a footer, a fixed 22dp gap keeps the button clear of the bottom edge.
            Spacer(Modifier.size(22.dp))
        }
    }
}

/** The line as shown: its [emphasis] words, where they occur in [text], in semi-bold. */
internal fun meetLineAnnotated(text: String, emphasis: String?): AnnotatedString = buildAnnotatedString {
    append(text)
    val start = if (emphasis.isNullOrEmpty()) -1 else text.indexOf(emphasis)
    if (start >= 0) addStyle(SpanStyle(fontWeight = FontWeight.SemiBold), start, start + emphasis!!.length)
}

/**
 * Paints the text in [brush] (a gradient over a unit width, stretched to the text's width) in place
 * of its own colour. With motion the gradient sweeps in from the start edge over 900ms as the line
 * lands; until it has passed, the rest keeps the text's colour.
 */
@Composable
internal fun Modifier.meetLineGradient(enabled: Boolean, reduceMotion: Boolean, brush: Brush): Modifier {
    if (!enabled) return this
    val sweep = remember { Animatable(if (reduceMotion) 1f else 0f) }
    LaunchedEffect(Unit) { if (!reduceMotion) sweep.animateTo(1f, tween(900)) }
    // Offscreen compositing lets SrcAtop keep the gradient to the glyphs alone.
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
        drawContent()
        withTransform({
            translate(left = size.width * (sweep.value - 1f))
            scale(size.width, 1f, pivot = Offset.Zero)
        }) {
            drawRect(brush, size = Size(1f, size.height), blendMode = BlendMode.SrcAtop)
        }
    }
}

/** The typing cursor's opacity: a 500ms blink, or steady under reduce motion. */
@Composable
internal fun meetCursorAlpha(reduceMotion: Boolean): Float {
    if (reduceMotion) return 1f
    val alpha by rememberInfiniteTransition(label = "meetCursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "meetCursorAlpha",
    )
    return alpha
}
