/*
 * Shows a first-use dialog that explains the hands-free wake phrase and leads the user to turn it
 * on, with an illustrated room header above the text. HandsFreeTipDialog holds the only state, a
 * done flag. The main button either calls onTurnOn and sets done, or, without mic permission,
 * calls onOpenVoiceSettings and leaves the dialog open. Setting done changes the copy, the header
 * art and the bubble captions, hides the steps and buttons, and starts a timed self-dismiss. The
 * private composables below read only their parameters and the theme, except SpeechBubble, which
 * runs its own endless wave animation.
 */
package com.peldetia.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaAliveImage
import com.peldetia.designsystem.components.PeldetiaPagePose
import com.peldetia.designsystem.components.PeldetiaRig
import com.peldetia.designsystem.components.peldetiaScript
import com.peldetia.designsystem.components.rememberPeldetiaLife
import com.peldetia.designsystem.components.rememberSittingBlink

import kotlinx.coroutines.delay

/**
 * A first-use tip that explains hands-free and how to turn it on.
 */
@Composable
fun HandsFreeTipDialog(
    onOpenVoiceSettings: () -> Unit,
    onDismiss: () -> Unit,
    onTurnOn: () -> Unit = onOpenVoiceSettings,
    micPermitted: Boolean = false,
) {
    // Read once here and passed down, so the entrance and the speech-bubble wave follow the same
    // setting.
    val reduceMotion = rememberIsReduceMotionEnabled()

    // Set once the user turns it on; the dialog then dismisses itself after a pause.
    var done by remember { mutableStateOf(false) }
    // Keyed on done, so the effect restarts when the button flips it to true; the first run, with
    // done false, does nothing. After 2,200 ms it calls onDismiss once; if the dialog leaves
    // composition first, the coroutine is cancelled and onDismiss is not called from here.
    LaunchedEffect(done) {
        if (done) {
            delay(2_200)
            onDismiss()
        }
    }

    // Entrance: the card fades in and slides up.
    // Reduced motion starts it settled, never mid-slide.
    Dialog(onDismissRequest = onDismiss) {
        // Remembered inside the Dialog content, so it lives as long as the dialog window; when it
        // starts at 1f the animateTo below has nothing to move.
        val entrance = remember { Animatable(if (reduceMotion) 1f else 0f) }
        LaunchedEffect(Unit) {
            // Runs once per showing of the dialog: a 300 ms tween toward 1f.
            entrance.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
        }
        val shape = RoundedCornerShape(30.dp)
        // Elevation comes before clip so the shadow falls outside the rounded shape instead of
        // being clipped away, and the border is drawn after the background so it sits on top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Reading entrance.value inside the graphicsLayer block means each animation
                    // frame only updates the layer instead of recomposing the card.
                    alpha = entrance.value.coerceIn(0f, 1f)
                    // At 0f the card is transparent and sits 40 dp low; at 0.5f it is half opaque
                    // and 20 dp low.
                    translationY = (1f - entrance.value) * 40.dp.toPx()
                }
                .peldetiaElevation(14.dp, shape)
                .clip(shape)
                .background(PeldetiaTheme.colors.shell)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
                // After the confirmation, a tap anywhere on the card dismisses it.
                .clickable(enabled = done, onClick = onDismiss),
        ) {
            // The header reads the same done flag, so its art and captions switch in the same
            // recomposition as the text below.
            RoomHeader(done = done, reduceMotion = reduceMotion)

            Column(Modifier.fillMaxWidth().padding(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 10.dp)) {
                Text(
                    if (done) "YOU'RE ALL SET" else "HANDS-FREE",
                    style = PeldetiaTypography.chatStatus.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.2.sp,
                        fontSize = 11.sp,
                    ),
                    color = PeldetiaTheme.colors.taupe,
                )
                // Marked as a heading so screen readers can jump straight to the card's title.
                Text(
                    if (done) "I'm listening for my name"
                    else "Call me without touching your phone",
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .semantics { heading() },
                    style = PeldetiaTypography.settingsRow.copy(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 27.sp,
                    ),
                    color = PeldetiaTheme.colors.cocoaInk,
                )
                Text(
                    if (done) "Try it: say \"Peldetia, tulong\" any time the app is open."
                    else "Say \"Peldetia, tulong\" while the app is open, and I'll start helping.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = PeldetiaTypography.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                    color = PeldetiaTheme.colors.taupe,
                )

                // Everything interactive lives in this branch. Once done is true, the steps, the
                // mic note and both buttons leave composition, and the card-wide click is the only
                // control left.
                if (!done) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row three ways after the two 8 dp gaps.
                    StepTile(1, PeldetiaIcons.settingsGeneral, "Turn it on", Modifier.weight(1f))
                    StepTile(2, PeldetiaIcons.keptOnPhone, "Keep Peldetia open", Modifier.weight(1f))
                    StepTile(3, PeldetiaIcons.mic, "Say \"Peldetia, tulong\"", Modifier.weight(1f))
                }

                // States plainly when the mic listens.
                Row(
                    modifier = Modifier
                        .padding(top = 14.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(PeldetiaTheme.colors.blush.copy(alpha = 0.6f))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        PeldetiaIcons.settingsAbout,
                        contentDescription = null,
                        modifier = Modifier.padding(top = 1.dp).size(16.dp),
                        tint = PeldetiaTheme.colors.berry,
                    )
                    Text(
                        "Your mic only listens while the app is open. It's off until you turn it on.",
                        modifier = Modifier.padding(start = 8.dp),
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
                        color = PeldetiaTheme.colors.cocoa,
                    )
                }

                // heightIn keeps the button at least 54 dp tall even if the label wraps, and the
                // shadow is applied before clip, as on the card.
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .peldetiaElevation(6.dp, CircleShape)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.berry)
                        .clickable(
                            role = Role.Button,
                            onClick = {
                                // Without mic permission the button hands off to Voice settings.
                                if (micPermitted) {
                                    // onTurnOn runs before done is set, and done then starts the
                                    // timed dismiss. When the caller passes no onTurnOn, this is
                                    // onOpenVoiceSettings.
                                    onTurnOn()
                                    done = true
                                } else {
                                    // done stays false here, so the dialog stays open and the
                                    // button keeps its settings label.
                                    onOpenVoiceSettings()
                                }
                            },
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        PeldetiaIcons.mic,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = PeldetiaTheme.colors.onBerry,
                    )
                    // The label uses the same micPermitted check as the click handler, so what it
                    // says matches what a tap does.
                    Text(
                        if (micPermitted) "Turn it on" else "Allow the mic in Voice settings",
                        modifier = Modifier.padding(start = 8.dp),
                        style = PeldetiaTypography.label.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = PeldetiaTheme.colors.onBerry,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opens Voice settings whatever micPermitted is.
                    TextLink("Voice settings", onOpenVoiceSettings)
                    TextLink("Not now", onDismiss)
                }
                } else {
                    // Spacing in place of the steps and buttons.
                    Box(Modifier.height(18.dp))
                }
            }
        }
    }
}

// Header scene: the room, sitting Peldetia and her speech bubble.
@Composable
private fun RoomHeader(done: Boolean, reduceMotion: Boolean) {
    // Fixed at 196 dp tall. clipToBounds cuts off the sitting figure, which is drawn taller than
    // the box and pushed past its bottom and right edges.
    Box(Modifier.fillMaxWidth().height(196.dp).clipToBounds()) {
        // The room background, with a left wash so the text reads clearly and a
        // bottom fade into the card.
        Image(
            painter = painterResource(R.drawable.peldetia_home_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter,
        )
        // Drawn over the photo but before the figure, so it fades the room behind the text from
        // 0.9 alpha at the left to 0.1 at the right and leaves the figure unwashed.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to PeldetiaTheme.colors.cream.copy(alpha = 0.9f),
                        0.5f to PeldetiaTheme.colors.cream.copy(alpha = 0.7f),
                        1f to PeldetiaTheme.colors.cream.copy(alpha = 0.1f),
                    ),
                ),
        )
        // A 36 dp fade from transparent to the card's shell color, so the photo blends into the
        // card; the figure, drawn later, still overlaps it.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(36.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            PeldetiaTheme.colors.shell.copy(alpha = 0f),
                            PeldetiaTheme.colors.shell,
                        ),
                    ),
                ),
        )
        // Sitting Peldetia blinks while idle; once turned on she switches to the
        // wink image without the blink overlay.
        val sitting = PeldetiaRig.sittingLarge
        // Remembered every time, so its state is kept across the switch to done even though done
        // stops using it.
        val sittingBlink = rememberSittingBlink()
        // Reloaded whenever done flips; PeldetiaAliveImage reads it through the lambda passed below.
        val bitmap = ImageBitmap.imageResource(
            if (done) R.drawable.peldetia_sitting_wink else R.drawable.peldetia_sitting,
        )
        // The action follows done, so the change from Idle to Completed lands on the same
        // recomposition as the wink image.
        val perform = rememberPeldetiaLife(
            if (done) PeldetiaAction.Completed else PeldetiaAction.Idle,
        )
        // Bottom-aligned, 250 dp tall and about 200.7 dp wide from the aspect ratio, then moved 10
        // dp right and 70 dp down. Its bottom lands at 266 dp in a 196 dp box, so only its top 180
        // dp show and 10 dp are cut off on the right. When done, the overlay lambda returns null for
        // any input, so no blink is applied.
        PeldetiaAliveImage(
            { bitmap },
            sitting,
            perform,
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 10.dp, y = 70.dp)
                .height(250.dp)
                .aspectRatio(PeldetiaPagePose.Resting.aspect),
            Alignment.BottomEnd,
            overlay = if (done) { { _ -> null } } else sittingBlink,
        )

        // Anchored to the vertical middle of the left side, where the horizontal wash is
        // strongest.
        Column(Modifier.align(Alignment.CenterStart).padding(start = 18.dp, top = 6.dp)) {
            // The wake phrase in a speech bubble, with a handwritten note below.
            SpeechBubble(
                "Peldetia, tulong!".takeUnless { done } ?: "Ready when you are!",
                reduceMotion,
            )
            // takeIf here and takeUnless above each pick between two string literals by done, with
            // ?: supplying the other one, so a caption is never null.
            HandNote(
                "I'll be listening".takeIf { done } ?: "Just say my name!",
                Modifier.padding(start = 8.dp, top = 12.dp),
            )
        }
    }
}

// Speech bubble with an animated voice wave, the text, and a tail on its right edge.
@Composable
private fun SpeechBubble(text: String, reduceMotion: Boolean) {
    // The transition keeps running under reduced motion; only the drawing below ignores its value
    // then.
    val beat = rememberInfiniteTransition(label = "tipWave")
    // Goes from 0f to 1f over 900 ms, then back, with no end.
    val height by beat.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "tipWaveBeat",
    )
    val berry = PeldetiaTheme.colors.berry
    val panel = PeldetiaTheme.colors.shell
    Box {
        Row(
            modifier = Modifier
                .peldetiaElevation(6.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(panel)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(20.dp))
                .padding(start = 12.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clearAndSetSemantics hides the decorative wave from accessibility services, while
            // the bubble text is still read.
            Canvas(Modifier.size(width = 22.dp, height = 20.dp).clearAndSetSemantics {}) {
                // Base heights of the four bars, as fractions of the canvas height.
                val fractions = listOf(0.4f, 0.8f, 1f, 0.6f)
                // Each bar gets an equal slot and stands at the slot's center: in the 22 dp canvas
                // the slots are 5.5 dp wide and the bars sit at 2.75, 8.25, 13.75 and 19.25 dp.
                val slot = size.width / fractions.size
                // Even bars follow height and odd bars its inverse, so neighbors move in opposite
                // phase. The pulse stays between 0.55 and 1, so no bar collapses, and reduced
                // motion pins it at 1, the full base height.
                fractions.forEachIndexed { i, base ->
                    val pulse = if (reduceMotion) 1f else
                        0.55f + 0.45f * (if (i % 2 == 0) height else 1f - height)
                    // Bars are centered vertically: the third bar (base 1f) at pulse 0.55 in the
                    // 20 dp canvas is 11 dp tall and runs from 4.5 dp to 15.5 dp.
                    val h = size.height * base * pulse
                    val x = slot * (i + 0.5f)
                    drawLine(
                        berry,
                        Offset(x, (size.height - h) / 2f),
                        Offset(x, (size.height + h) / 2f),
                        strokeWidth = 2.5.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
            Text(
                text,
                modifier = Modifier.padding(start = 10.dp),
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Tail pointing right, in the panel color.
        Canvas(Modifier.align(Alignment.CenterEnd).offset(x = 9.dp).size(width = 11.dp, height = 16.dp)) {
            // The tail canvas is 11 dp wide, end-aligned and moved 9 dp right, so it starts 2 dp
            // inside the bubble's right edge and covers the 1 dp border where the two meet.
            // Starting the path at -1 px adds one more pixel of overlap, so no seam shows.
            val tail = Path().apply {
                moveTo(-1f, 0f)
                lineTo(size.width, size.height / 2f)
                lineTo(-1f, size.height)
                close()
            }
            // Filled in the bubble's panel color and drawn after the Row, so it paints over the
            // bubble's border at the join.
            drawPath(tail, panel)
        }
    }
}

/**
 * Handwritten caption with a small icon and a curled underline, tilted 6 degrees counterclockwise.
 * widthIn caps it at 160 dp so longer text wraps within that width. The whole block is hidden from
 * accessibility services, so the caption is not read aloud.
 */
@Composable
private fun HandNote(text: String, modifier: Modifier = Modifier) {
    val rose = PeldetiaTheme.colors.rose
    // Rotated whole: rotating the block keeps the note and its underline
    // tilted together.
    Column(
        modifier.widthIn(max = 160.dp).graphicsLayer { rotationZ = -6f }.clearAndSetSemantics {},
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                color = PeldetiaTheme.colors.berry,
                style = peldetiaScript.copy(fontSize = 19.sp, lineHeight = 22.sp),
            )
            Icon(
                PeldetiaIcons.familyAlert,
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp).size(12.dp),
                tint = rose,
            )
        }
        // The curl starts 80% down on the left, bows up toward a control point at top center and
        // ends at half height on the right: in the 104 by 8 dp canvas it runs from (0, 6.4 dp) to
        // (104 dp, 4 dp).
        Canvas(Modifier.padding(top = 2.dp).size(width = 104.dp, height = 8.dp)) {
            val curl = Path().apply {
                moveTo(0f, size.height * 0.8f)
                quadraticTo(size.width * 0.5f, 0f, size.width, size.height * 0.5f)
            }
            drawPath(
                curl,
                rose.copy(alpha = 0.8f),
                style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * One numbered step card: an icon tile with a round step badge over its top-right corner and a
 * centered caption below. The caller sizes it through modifier, here with equal row weights.
 */
@Composable
private fun StepTile(step: Int, icon: ImageVector, text: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(PeldetiaTheme.colors.cream)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(18.dp))
            .padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(PeldetiaTheme.colors.blush),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, modifier = Modifier.size(21.dp), tint = PeldetiaTheme.colors.berry)
            }
            // Aligned TopEnd in the enclosing Box, then shifted 6 dp right and 6 dp up, so the
            // badge hangs past the icon tile's corner.
            Box(
                Modifier
                    .offset(x = 6.dp, y = (-6).dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(PeldetiaTheme.colors.berry),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    step.toString(),
                    color = PeldetiaTheme.colors.onBerry,
                    style = PeldetiaTypography.label.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
        // A fixed 84 dp width makes captions wrap at the same width in every tile, so the three
        // tiles line up.
        Text(
            text,
            modifier = Modifier.padding(top = 8.dp).width(84.dp),
            color = PeldetiaTheme.colors.cocoaInk,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 11.5.sp, lineHeight = 15.sp),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Borderless text button. The 48 dp minimum height gives it a full-size touch target, clipping
 * before clickable rounds the press ripple, and padding after clickable makes the padded area
 * respond to taps too.
 */
@Composable
private fun TextLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        color = PeldetiaTheme.colors.taupe,
        style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
    )
}
