/*
 * Draws a decorative header banner and a status-bar scrim for scrolling pages. PeldetiaRoomHero
 * stacks its layers in one Box in drawing order: the room image, a cream wash, the full-bleed fade
 * and floor shadow, the sitting figure, HeroSparkles, the caller's content column and the optional
 * back chip. The figure's placement modifier is built once and shared with HeroSparkles, so the
 * sparkles always overlay the figure's box. PeldetiaStatusBarScrim reads the scroll position only at
 * draw time and turns it into the scrim's opacity.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import kotlin.math.cos
import kotlin.math.sin

/**
 * The room-style hero banner: the home background illustration under a cream wash from the left, the
 * sitting Peldetia in the bottom-end corner with a few sparkles around her, and the [content] column on the
 * left.
 *
 * * **Full-bleed banner** (`fullBleed = true`): flush to the screen edges (no frame, no shadow), its height
 *   grown by the status-bar inset, the bottom edge fading into cream with a soft floor shadow under her.
 *   When [onBack] is non-null a small back control sits top-left and the content starts below it.
 * * **Panel shape** (`fullBleed = false`, the default): rounded corners, elevation and a hairline edge.
 */
@Composable
fun PeldetiaRoomHero(
    modifier: Modifier = Modifier,
    height: Dp = 210.dp,
    fullBleed: Boolean = false,
    onBack: (() -> Unit)? = null,
    // Laid out in a Column on the left of the banner.
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape value drives the elevation, clip and border below, so the three always match.
    val clipShape = if (fullBleed) RectangleShape else RoundedCornerShape(18.dp)
    // The status-bar inset applies only to full-bleed. It is added both to the minimum height and
    // to every top padding, so the content clears the bar. The panel gets 0dp and ignores the
    // inset.
    val statusBarPadding =
        if (fullBleed) WindowInsets.statusBars.asPaddingValues().calculateTopPadding() else 0.dp
    // Full-bleed only clips to its bounds. The panel applies elevation before the clip, so the
    // clip affects only what is drawn inside it, and draws the border last, over the clipped
    // content.
    val chrome = if (fullBleed) {
        Modifier.clipToBounds()
    } else {
        Modifier
            .peldetiaElevation(3.dp, clipShape)
            .clip(clipShape)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, clipShape)
    }
    // This is a minimum height, so a taller content column grows the banner. For example, the
    // default 210dp plus a 24dp status bar gives at least 234dp.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = height + statusBarPadding)
            .then(chrome),
    ) {
        // The room illustration, cropped to fill the banner.
        Image(
            painter = painterResource(R.drawable.peldetia_home_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )
        // Cream wash from the left behind the headline, fading out towards the right.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to PeldetiaTheme.colors.cream.copy(alpha = 0.92f),
                        0.45f to PeldetiaTheme.colors.cream.copy(alpha = 0.78f),
                        1f to PeldetiaTheme.colors.cream.copy(alpha = 0.10f),
                    ),
                ),
        )
        // Width of the full-bleed sitting sprite (its height times the sprite's aspect ratio).
        val sittingFigureWidth: Dp = (height - 14.dp) * PeldetiaPagePose.Resting.aspect
        // Full-bleed only: the bottom edge fades into cream and a soft shadow sits under her seat.
        if (fullBleed) {
            // A 64dp band that stays transparent for its upper part, reaches solid cream at 55%
            // and stays solid to the bottom edge. It is drawn before the figure, so she sits over
            // it.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(64.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.55f to PeldetiaTheme.colors.cream,
                            1f to PeldetiaTheme.colors.cream,
                        ),
                    ),
            )
            // Used as the remember key, so the draw lambda is rebuilt only when the theme's cocoa
            // changes.
            val shadowColor = PeldetiaTheme.colors.cocoa
            // Remembered per shadow color.
            val shadowScope = remember<DrawScope.() -> Unit>(shadowColor) {
                {
                    // A radial blot centered at 53% / 55% of the band, squashed vertically so its height
                    // is 42% of the band's.
                    val w = size.width
                    val h = size.height
                    // The blot is centred slightly right of and below the band's middle.
                    val center = Offset(w * 0.53f, h * 0.55f)
                    // The radius exceeds half the width, so the gradient runs past both sides of
                    // the band: 0.53w − 0.56w < 0 and 0.53w + 0.56w > w.
                    val r = w * 0.56f
                    // This squashes only the y axis around the centre. At the default height the
                    // band is about 157.4dp by 28dp, so r ≈ 88.1dp and the y factor ≈ 11.76 / 88.1
                    // ≈ 0.13, giving a vertical radius of about 11.8dp.
                    scale(1f, h * 0.42f / r, center) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                0f to shadowColor.copy(alpha = 0.55f),
                                0.6f to shadowColor.copy(alpha = 0.28f),
                                1f to Color.Transparent,
                                center = center,
                                radius = r,
                            ),
                            radius = r,
                            center = center,
                        )
                    }
                }
            }
            // The canvas is aligned bottom-end with the same width as the full-bleed figure, so
            // the shadow lies directly under her. Cleared semantics keep it out of accessibility.
            Canvas(
                Modifier
                    .align(Alignment.BottomEnd)
                    .width(sittingFigureWidth)
                    .height(28.dp)
                    .clearAndSetSemantics { },
                onDraw = shadowScope,
            )
        }
        // Both shapes keep the sprite's aspect ratio: full-bleed sits 4dp up from the bottom, the framed
        // panel lets her overhang the bottom-end corner.
        val sittingMod = if (fullBleed) {
            // The figure's height is height − 14dp and aspectRatio derives the width, which equals
            // sittingFigureWidth. At the default 210dp that is 196dp by about 157.4dp, lifted 4dp
            // off the bottom.
            Modifier
                .align(Alignment.BottomEnd)
                .offset(y = (-4).dp)
                .height(height - 14.dp)
                .aspectRatio(PeldetiaPagePose.Resting.aspect)
        } else {
            // The panel figure is taller (height − 6dp) and pushed 14dp right and height × 0.072
            // down (about 15.1dp at 210dp). It therefore extends past the bottom-end corner, where
            // the panel's rounded clip cuts it off.
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 14.dp, y = height * 0.072f)
                .height(height - 6.dp)
                .aspectRatio(PeldetiaPagePose.Resting.aspect)
        }
        // The bitmap is passed as a lambda together with the shared sittingMod and a bottom-end
        // alignment.
        val peldetiaSitting = ImageBitmap.imageResource(R.drawable.peldetia_sitting)
        PeldetiaAliveImage(
            { peldetiaSitting },
            PeldetiaRig.sittingLarge,
            rememberPeldetiaLife(PeldetiaAction.Idle),
            sittingMod,
            Alignment.BottomEnd,
            overlay = rememberSittingBlink(),
        )
        // The sparkles are drawn after the figure, so they appear on top. They receive the same
        // modifier, so their positions are fractions of the figure's box.
        HeroSparkles(sittingMod)
        // Foreground: the headline block on the left; with onBack it starts below the back control.
        Column(
            content = content,
            modifier = Modifier
                .align(if (onBack != null) Alignment.TopStart else Alignment.CenterStart)
                .padding(
                    start = 20.dp,
                    top = statusBarPadding + (if (onBack != null) 64.dp else 18.dp),
                    end = 8.dp,
                    bottom = 22.dp,
                )
                .fillMaxWidth(0.56f),
        )
        // The back control, pinned top-left below the status bar: a white circle of the minimum touch size.
        if (onBack != null) {
            val chipShape = CircleShape
            // Padding comes before size, so the 12dp and 10dp offsets sit outside the circle.
            // Clickable comes after clip, so the touch feedback stays round. The explicit "Back"
            // label stands in for the icon's null description. The chip is declared last, so it
            // draws above the content column.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = statusBarPadding + 10.dp)
                    .size(PeldetiaSpacing.minTouchTarget)
                    .peldetiaElevation(elevation = 2.dp, shape = chipShape)
                    .clip(chipShape)
                    .background(Color.White)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative only; the chip's own semantics carry the label.
                Icon(
                    imageVector = PeldetiaLineIcons.back,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = PeldetiaTheme.colors.cocoaInk,
                )
            }
        }
        } // Box: banner
}

/**
 * The hero's decorative sparkles around the sitting figure: two short ray bursts and a small rose flower.
 * Cleared from semantics.
 */
@Composable
private fun HeroSparkles(sittingMod: Modifier) {
    // Also the remember key, so the ray lambda is rebuilt only when this colour changes.
    val sparkleColor = PeldetiaTheme.colors.berry.copy(alpha = 0.55f)
    // sittingMod still carries the banner Box's alignment. That alignment works because this Box
    // is a direct child of the banner.
    Box(
        sittingMod.clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // Ray bursts with fixed dp ray length and stroke width, placed relative to the figure's box.
        val sparkleScope = remember<DrawScope.() -> Unit>(sparkleColor) {
            {
                val w = size.width
                val h = size.height
                // The pen width and ray length are fixed in dp, so the rays stay the same size
                // whatever the figure's scale; only their centres scale.
                val pen = 2.dp.toPx()
                val len = 13.dp.toPx()
                // Each ray runs from 55% to 100% of len along its angle. With len at 13dp, that is
                // a 5.85dp stroke starting 7.15dp from the centre. Angles are in degrees and y
                // points down, so negative angles point upward.
                fun burst(center: Offset, angles: List<Float>) {
                    angles.forEach { deg ->
                        val rad = Math.toRadians(deg.toDouble())
                        val dir = Offset(cos(rad).toFloat(), sin(rad).toFloat())
                        drawLine(
                            color = sparkleColor,
                            start = center + dir * (len * 0.55f),
                            end = center + dir * len,
                            strokeWidth = pen,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                // This burst sits near the top-right of the figure's box and fans from up-right
                // (−60°) to just below horizontal (10°).
                burst(Offset(w * 0.73f, h * 0.100f), listOf(-60f, -25f, 10f))
                // This burst sits near the top-left and points up-left (−150° and −115°).
                burst(Offset(w * 0.140f, h * 0.140f), listOf(-150f, -115f))
            }
        }
        // The canvas fills the shared box, so size inside the lambda is the figure's box.
        Canvas(
            Modifier.matchParentSize(),
            onDraw = sparkleScope,
        )
        // The bias maps to (0.62 + 1) / 2 = 81% across and (1 − 0.58) / 2 = 21% down the figure's
        // box.
        PeldetiaFlower(
            PeldetiaTheme.colors.rose.copy(alpha = 0.8f),
            filled = true,
            modifier = Modifier
                .align(BiasAlignment(0.62f, -0.58f))
                .size(13.dp),
        )
    }
}

/**
 * The status-bar scrim: cream at 0 alpha while the page is at the top, fading in as [scroll] moves and
 * capped at 0.96 alpha (reached after about 160px of scroll). [scroll] is read inside `drawBehind`, so a
 * scroll change only redraws, it doesn't recompose.
 */
@Composable
fun PeldetiaStatusBarScrim(scroll: ScrollState, modifier: Modifier = Modifier) {
    // The colour is read during composition; only scroll.value is read inside the draw block.
    val cream = PeldetiaTheme.colors.cream
    Box(
        modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .drawBehind {
                // Opacity is the scroll offset in pixels divided by 160 and clamped. For example,
                // 80px gives 0.5, and 153.6px already reaches the 0.96 cap. The box's height
                // equals the status-bar inset.
                drawRect(cream.copy(alpha = (scroll.value / 160f).coerceIn(0f, 0.96f)))
            },
    )
}
