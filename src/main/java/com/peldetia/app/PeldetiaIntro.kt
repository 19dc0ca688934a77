/*
 * Plays a timed welcome intro and then reports completion through onDone. One coroutine drives a
 * set of Animatable progress values from 0 to 1 on a staggered timeline, and each visual layer
 * reads its own value inside a graphicsLayer block, so progress changes redraw without rebuilding
 * the tree. The timeline, a reduce-motion hold and a tap can each set the shared finishing flag. A
 * second effect keyed on that flag runs the master fade and then calls onDone. IntroRing,
 * LoadingDots and IntroPeldetia are private pieces that PeldetiaIntro composes; only IntroPeldetia gets its
 * state (the eye pose) from the timeline.
 */
package com.peldetia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaAliveImage
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaRig
import com.peldetia.designsystem.components.peldetiaScript
import com.peldetia.designsystem.components.rememberPeldetiaBlink
import com.peldetia.designsystem.components.rememberPeldetiaLife
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The welcome intro. A soft blush→cream dusk washes in: a halo ring scales in, the portrait rises,
// the flowers bloom around it, the wordmark and tagline fade up, and the loading dots + assistant
// note arrive last. Peldetia winks, then the intro fades out on its own (≈2.25 s); a tap skips ahead at
// once. Reduce Motion shows everything still for a brief pause instead of the animation.
// IntroEye and IntroFlower (x and y are offsets from the figure's centre, with positive x to the
// right and negative y upward; berry picks the berry colour over rose) stand in their own files.

// The five flowers around the portrait (offsets and sizes in dp).
private val FLOWERS =
    listOf(
        IntroFlower(120, -96, 22, true),
        IntroFlower(-124, -118, 14, true),
        IntroFlower(-132, 104, 18, false),
        IntroFlower(110, 128, 12, false),
        IntroFlower(146, 20, 10, false),
    )

/**
 * On the reduce-motion path, onDone fires about 900 ms after start: this hold plus the 200 ms
 * fade.
 */
private const val REDUCED_HOLD_MILLIS = 700L
/**
 * The ring is 36 dp wider than the portrait, leaving an 18 dp band on each side where the halo
 * shows.
 */
private val RING = 236.dp
private val PORTRAIT = 200.dp

@Composable
fun PeldetiaIntro(onDone: () -> Unit) {
    val reduceMotion = rememberIsReduceMotionEnabled()

    // Staggered entrance beats; each bloom pairs with the flower at the same index in FLOWERS.
    val ring = remember { Animatable(0f) }
    val rise = remember { Animatable(0f) }
    val words = remember { Animatable(0f) }
    val foot = remember { Animatable(0f) }
    // Starts fully visible and only ever animates down to 0, so it fades the whole screen at once.
    val leave = remember { Animatable(1f) } // master fade-out on dismiss
    // Sized from FLOWERS, so adding a flower there adds its bloom animation automatically.
    val blooms = remember { List(FLOWERS.size) { Animatable(0f) } }
    var eye by remember { mutableStateOf(IntroEye.Open) }
    // Nothing sets this back to false, so the exit effect below runs at most once.
    var finishing by remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once on entering composition; reduceMotion is read only at that
    // moment.
    LaunchedEffect(Unit) {
        if (reduceMotion) {
            ring.snapTo(1f)
            rise.snapTo(1f)
            words.snapTo(1f)
            foot.snapTo(1f)
            blooms.forEach { it.snapTo(1f) }
            delay(REDUCED_HOLD_MILLIS)
            finishing = true
        } else {
            // Each beat launches its animation so they overlap; the timeline only delays the launches.
            launch { ring.animateTo(1f, tween(900)) }
            delay(120)
            launch { rise.animateTo(1f, tween(700)) }
            delay(380)
            // Each flower's extra delay runs inside its own child coroutine, so the parent moves
            // straight on. Blooms start at 500, 540, 580, 620 and 660 ms.
            blooms.forEachIndexed { index, pulse ->
                launch {
                    delay(index * 40L)
                    pulse.animateTo(1f, tween(500))
                }
            }
            // This counts from the moment all bloom launches were issued, not from when the last
            // bloom finishes.
            delay(150)
            launch { words.animateTo(1f, tween(700)) }
            delay(200)
            launch { foot.animateTo(1f, tween(650)) }
            delay(450)
            // The wink sequence goes half at 1300 ms, winked at 1360, half at 1740 and open at
            // 1800.
            eye = IntroEye.Half
            delay(60)
            eye = IntroEye.Winked
            delay(380)
            eye = IntroEye.Half
            delay(60)
            eye = IntroEye.Open
            delay(450)
            // If a tap already set this, the assignment changes nothing and the exit effect does
            // not restart.
            finishing = true
        }
    }

    // Restarts only when the key changes, so a tap mid-timeline starts the fade while the entrance
    // coroutines keep running underneath it.
    LaunchedEffect(finishing) {
        if (finishing) {
            leave.animateTo(0f, tween(if (reduceMotion) 200 else 380))
            // Runs only after the fade completes; if the composable leaves composition during the
            // fade, the effect is cancelled and onDone is not called.
            onDone()
        }
    }

    // Tapping anywhere skips ahead, without a ripple; the label carries the greeting.
    val pressSource = remember { MutableInteractionSource() }

    // The dusk wash: blush fading into transparent cream.
    val sketchColors = PeldetiaTheme.colors
    // The last stop is at 0.55 of the height, so the gradient holds transparent cream below it and
    // the lower 45% shows the plain cream background.
    val duskWash = Brush.verticalGradient(0f to sketchColors.blush, 0.55f to sketchColors.cream.copy(alpha = 0f))

    // The graphicsLayer comes before the backgrounds, so the leave alpha fades the backgrounds
    // together with all content.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = leave.value }
                .background(sketchColors.cream) // opaque so nothing beneath shows through
                .background(duskWash)
                .clickable(interactionSource = pressSource, indication = null) { finishing = true }
                .semantics { contentDescription = "Peldetia. I'm here with you." },
    ) {
        // ── The assembly — halo, portrait with the flowers around it, wordmark, tagline, centred.
        Column(
            modifier = Modifier.align(Alignment.Center).padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The figure: ring, portrait and flowers stacked on one centre.
            Box(contentAlignment = Alignment.Center) {
                IntroRing(
                    ringSize = RING,
                    reduceMotion = reduceMotion,
                    // The halo scales .85 → 1.0, fading in, behind the portrait.
                    modifier =
                        Modifier.graphicsLayer {
                            // Example: at p = 0.5 the halo is drawn at 0.925 scale and half
                            // opacity.
                            val p = ring.value
                            scaleX = 0.85f + 0.15f * p
                            scaleY = 0.85f + 0.15f * p
                            alpha = p
                        },
                )

                Box(
                    modifier =
                        Modifier
                            .size(PORTRAIT)
                            // The portrait fades and scales in as it rises, settling from 28dp below.
                            .graphicsLayer {
                                // Example: at p = 0.5 the portrait sits at scale 0.9, 14 dp below
                                // its final place.
                                val p = rise.value
                                alpha = p.coerceIn(0f, 1f)
                                val s = 0.8f + 0.2f * p
                                scaleX = s
                                scaleY = s
                                // The layer comes before the shadow, clip and border, so all of
                                // them move and scale with the portrait.
                                translationY = (1f - p) * 28.dp.toPx()
                            }.peldetiaElevation(14.dp, CircleShape)
                            .clip(CircleShape)
                            .background(sketchColors.blush)
                            .border(6.dp, sketchColors.surface, CircleShape),
                ) {
                    // At 0.9 alpha the image lets some of the blush background show through.
                    Image(
                        painter = painterResource(R.drawable.peldetia_home_background),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopCenter,
                        modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.9f },
                    )
                    // Peldetia sits at 108% of the portrait, anchored to its bottom edge.
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .offset(y = 6.dp)
                            .size(
                                width = PORTRAIT * 1.08f,
                                height = PORTRAIT * 1.08f * 0.9032944f,
                            ),
                    ) {
                        // This box is 216 dp wide and about 195 dp tall, and it is pushed 6 dp
                        // down. The parent's circle clip cuts away whatever extends past the
                        // portrait's round edge.
                        IntroPeldetia(eye)
                    }
                }

                // Each flower blooms in around the portrait — scale, fade and a spin from -60° to 0°.
                FLOWERS.forEachIndexed { index, flower ->
                    val p = blooms[index].value
                    // The parent centres each flower, so its offset is measured from the figure's
                    // centre. Example: the first flower sits 120 dp right of centre and 96 dp
                    // above it.
                    PeldetiaFlower(
                        if (flower.berry) sketchColors.berry else sketchColors.rose,
                        filled = true,
                        modifier =
                            Modifier
                                .offset(flower.x.dp, flower.y.dp)
                                .size(flower.size.dp)
                                .graphicsLayer {
                                    // Example: at p = 0.5 a flower is at half size and half
                                    // opacity, turned -30°.
                                    scaleX = p
                                    scaleY = p
                                    rotationZ = (1f - p) * -60f
                                    alpha = p.coerceIn(0f, 1f)
                                },
                    )
                }
            }

            // The wordmark + tagline fade up from 16dp below.
            Column(
                modifier =
                    Modifier
                        .padding(top = 30.dp)
                        .graphicsLayer {
                            // At words = 0 the text is invisible and 16 dp low; it reaches full
                            // opacity at its resting place at 1.
                            alpha = words.value
                            translationY = (1f - words.value) * 16.dp.toPx()
                        },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Peldetia",
                    color = sketchColors.berry,
                    style = peldetiaScript.copy(fontSize = 66.sp, lineHeight = 72.sp),
                )
                Text(
                    text = "I'm here with you.",
                    color = sketchColors.cocoaInk.copy(alpha = 0.8f),
                    modifier = Modifier.padding(top = 4.dp),
                    style = PeldetiaTypography.homeIntro.copy(fontSize = 18.sp, lineHeight = 24.sp),
                )
            }
        }

        // ── The loading dots + the assistant note, fading in last, pinned to the bottom.
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 48.dp)
                    .graphicsLayer {
                        // Reaches full opacity at about 1500 ms, the last of the entrance beats.
                        alpha = foot.value
                    },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The dots loop on their own clock regardless of foot progress; foot only fades them
            // in.
            LoadingDots(reduceMotion)
            Text(
                text = "YOUR EMERGENCY AI ASSISTANT",
                color = sketchColors.taupe,
                modifier = Modifier.padding(top = 14.dp),
                style =
                    PeldetiaTypography.chatStatus.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 2.2.sp,
                    ),
            )
        }
    }
}

// The dashed, slowly turning halo ring behind the figure. Reduce Motion holds it still.
@Composable
private fun IntroRing(
    ringSize: Dp,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // One full turn takes 40 s, about 9° per second. With reduceMotion the canvas stays at 0°.
    val angle = if (reduceMotion) 0f else rememberInfiniteTransition(label = "introRing")
        .animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(40_000, easing = LinearEasing)),
            label = "introRingSpin",
        ).value
    // A fixed colour that is not taken from the theme, so the halo looks the same in every theme.
    val ringStroke = Color(0xFFD9C3C0)
    // rotate turns the drawn content around the canvas centre, so the dashes appear to travel
    // around the circle.
    Canvas(modifier.size(ringSize).rotate(angle)) {
        val stroke = 1.6.dp.toPx()
        // A stroke is centred on its path, so insetting the radius by the full stroke width keeps
        // the line inside the canvas. The dashes are 2 dp on and 6 dp off, and round caps lengthen
        // each dash slightly.
        drawCircle(
            color = ringStroke,
            radius = size.minDimension / 2f - stroke,
            style =
                Stroke(
                    width = stroke,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 6.dp.toPx())),
                ),
        )
    }
}

// Three berry dots pulsing in a rolling 1-2-3 wave (1.2 s per cycle). Reduce Motion holds them at
// a steady 60%.
@Composable
private fun LoadingDots(reduceMotion: Boolean) {
    // Runs 0 to 3 over 1200 ms, so each unit of phase lasts 400 ms and each dot leads the next by
    // one unit.
    val pulse = rememberInfiniteTransition(label = "introDots").animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1_200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "introDotsPhase",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (index in 0 until 3) {
            // Adding 3 before the modulo keeps the phase in [0, 3). Example: with pulse at 1.5,
            // the phases for dots 0, 1 and 2 are 1.5, 0.5 and 2.5.
            val phase = (pulse.value - index + 3f) % 3f
            // A dot fades from 1 to the 0.25 floor over its first 0.9 phase units, about 360 ms,
            // then waits at the floor. Example: phase 0.5 gives about 0.58.
            val opacity = if (reduceMotion) 0.6f else (1f - phase / 1.2f).coerceIn(0.25f, 1f)
            // Scale follows opacity from 0.85 to 1.0, so brighter dots also swell slightly; the
            // steady 0.6 gives 0.92.
            val scale = 0.8f + 0.2f * opacity
            Box(
                Modifier
                    .size(7.dp)
                    .graphicsLayer {
                        alpha = opacity
                        scaleX = scale
                        scaleY = scale
                    }.clip(CircleShape)
                    .background(PeldetiaTheme.colors.berry),
            )
        }
    }
}

// The portrait's alive layer: the still follows the eye beat (open, half-closed, winked), with the
// idle life and blink on the home rig.
@Composable
private fun IntroPeldetia(eye: IntroEye) {
    // Idle life and the blink are remembered here, so their state lasts across eye changes as long
    // as IntroPeldetia stays composed.
    val life = rememberPeldetiaLife(PeldetiaAction.Idle)
    val openEyes = ImageBitmap.imageResource(R.drawable.peldetia_home_rest)
    val halfEyes = ImageBitmap.imageResource(R.drawable.peldetia_home_halfclosed)
    val winkEyes = ImageBitmap.imageResource(R.drawable.peldetia_home_wink)
    // All three eye stills are loaded up front, so an eye change only switches which bitmap the
    // content lambda returns.
    val blinkEyes =
        rememberPeldetiaBlink(
            R.drawable.peldetia_home_blink_half_eyes,
            R.drawable.peldetia_home_blink_closed_eyes,
            left = 322,
            top = 188,
        )
    // The frame and overlay lambdas read eye when they run, so each new eye value from the
    // timeline takes effect without any other wiring.
    PeldetiaAliveImage(
        frame = {
            when (eye) {
                IntroEye.Open -> openEyes
                IntroEye.Half -> halfEyes
                IntroEye.Winked -> winkEyes
            }
        },
        rig = PeldetiaRig.homeRest,
        life = life,
        modifier = Modifier.fillMaxSize(),
        alignment = Alignment.BottomCenter,
        // The blink cycle only plays while her eyes are open.
        overlay = { pose -> if (eye == IntroEye.Open) blinkEyes(pose) else null },
    )
}
