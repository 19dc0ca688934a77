/*
 * Composable building blocks that decorate content pages. PeldetiaPageBackdrop stacks the photo
 * backdrop, a cream wash, scattered flowers and then the caller's content. PeldetiaFlower is the
 * shared drawing primitive that the backdrop, hero ring and sign-off all reuse at different sizes
 * and alphas. Both script texts copy the peldetiaScript style and set their own size, and every
 * colour is read from PeldetiaTheme.colors when the code composes.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation

// Shared decorative pieces for page layouts: script page headers,
// ring hero icons, soft cards and small flower ornaments.

// Decorative script title style: a bold cursive family.
val peldetiaScript: TextStyle = TextStyle(fontFamily = FontFamily.Cursive, fontWeight = FontWeight.Bold)

/**
 * The disc is smaller than the ring so the ring's outline stays visible around it. At full size
 * that leaves a (116 − 98) / 2 = 9dp band, and at compact size (78 − 64) / 2 = 7dp.
 */
private val HERO_SIZE = 116.dp
private val HERO_DISC = 98.dp
private val HERO_ICON = 46.dp
private val COMPACT_HERO_SIZE = 78.dp
private val COMPACT_HERO_DISC = 64.dp
private val COMPACT_HERO_ICON = 30.dp
/**
 * Corner radius shared by the card's shadow, clip and border through one shape.
 */
private val CARD_CORNER = 14.dp

/**
 * Full-size page backdrop: the photo backdrop overlaid with a vertical
 * cream wash that fades into solid cream, scattered tiny flowers, and
 * [content] drawn on top.
 */
@Composable
fun PeldetiaPageBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Box children draw in declaration order. The wash covers the photo, the flowers sit on the
    // wash, and content is drawn last so it stays on top.
    PeldetiaPhotoBackdrop(
        modifier
            .fillMaxSize(),
        2.dp,
    ) {
        // The wash is 72% opaque cream at the top, so some photo shows through, and 88% at 45% of
        // the height. It reaches solid cream at the bottom, so lower content sits on a plain
        // ground.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to PeldetiaTheme.colors.cream.copy(alpha = 0.72f),
                        0.45f to PeldetiaTheme.colors.cream.copy(alpha = 0.88f),
                        1f to PeldetiaTheme.colors.cream,
                    ),
                )
        )
        // Needs a BoxScope receiver for its align calls, which this lambda supplies.
        PeldetiaScatteredFlowers()
        content()
    }
}

/** Centered script title. */
@Composable
fun PeldetiaScriptTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Filling the width makes TextAlign.Center centre the title across the page, not just inside
    // the text's own measured width.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = PeldetiaTheme.colors.berry,
        textAlign = TextAlign.Center,
        style = peldetiaScript.copy(fontSize = 40.sp, lineHeight = 48.sp),
    )
}

/** Page-level supporting line in the body style, centered under the
 *  script title. */
@Composable
fun PeldetiaPageSubtitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The top padding is applied after fillMaxWidth, so it adds space above the subtitle without
    // changing its width.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = PeldetiaSpacing.sm),
        color = PeldetiaTheme.colors.cocoaInk,
        textAlign = TextAlign.Center,
        style = PeldetiaTypography.body,
    )
}

/**
 * Ring with a faint inner disc holding [icon], with tiny flowers around
 * the edge. [compact] selects the smaller sizes.
 */
@Composable
fun PeldetiaHeroRing(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // One flag switches all three sizes together, which keeps the disc and icon in proportion
    // inside the ring.
    val ringSize = if (compact) COMPACT_HERO_SIZE else HERO_SIZE
    val discSize = if (compact) COMPACT_HERO_DISC else HERO_DISC
    val iconSize = if (compact) COMPACT_HERO_ICON else HERO_ICON
    Box(
        modifier = modifier.size(ringSize),
        contentAlignment = Alignment.Center,
    ) {
        // This box has no background, so only the 1dp circular border is drawn and the ring is an
        // outline.
        Box(
            Modifier.size(ringSize)
                .clip(CircleShape)
                .border(1.dp, PeldetiaTheme.colors.blushDeep.copy(alpha = 0.7f), CircleShape),
        )
        // The radial gradient runs from a nearly opaque surface colour at the centre to blush at
        // the edge, giving the disc a soft glow behind the icon.
        Box(
            Modifier.size(discSize)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            PeldetiaTheme.colors.surface.copy(alpha = 0.92f),
                            PeldetiaTheme.colors.blush,
                        ),
                    ),
                ),
        )
        // contentDescription is null, so the icon is treated as decorative.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = PeldetiaTheme.colors.berry.copy(alpha = 0.9f),
        )
        // BiasAlignment runs from −1 to 1 on each axis, so (−0.95, −0.75) puts this flower near
        // the top-left edge of the ring. The three flowers shrink (16, 13 and 11dp) and fade as
        // they go round.
        PeldetiaFlower(
            color = PeldetiaTheme.colors.berry.copy(alpha = 0.8f),
            filled = true,
            modifier = Modifier.align(BiasAlignment(-0.95f, -0.75f)).size(16.dp),
        )
        PeldetiaFlower(
            color = PeldetiaTheme.colors.berry.copy(alpha = 0.55f),
            filled = false,
            modifier = Modifier.align(BiasAlignment(1.0f, -0.5f)).size(13.dp),
        )
        PeldetiaFlower(
            color = PeldetiaTheme.colors.berry.copy(alpha = 0.5f),
            filled = false,
            modifier = Modifier.align(BiasAlignment(0.8f, 0.95f)).size(11.dp),
        )
    }
}

/**
 * Full-width card: an elevated, rounded surface with a hairline border.
 */
@Composable
fun PeldetiaSoftCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(CARD_CORNER)
    // Modifier order matters here. The elevation comes before clip, so the shadow is not cut off.
    // The background comes after clip, so it is rounded. The border is drawn last, over the
    // background.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .peldetiaElevation(2.dp, shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape),
        content = content,
    )
}

/**
 * Section label: an [PeldetiaCapsLabel] with a small top padding.
 */
@Composable
fun PeldetiaSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, and the small top padding is appended after it.
    PeldetiaCapsLabel(text, modifier.padding(top = PeldetiaSpacing.xs))
}

/** Tiny 5-petal flowers scattered over the backdrop. */
@Composable
fun BoxScope.PeldetiaScatteredFlowers() {
    // All scattered flowers share one colour at 30% alpha, so they read as texture rather than
    // content.
    val berry = PeldetiaTheme.colors.berry.copy(alpha = 0.3f)
    // Four flowers sit near the four corners and alternate between filled and outlined, with sizes
    // from 14 to 20dp.
    PeldetiaFlower(berry, true, Modifier.align(BiasAlignment(-0.86f, -0.52f)).size(16.dp))
    PeldetiaFlower(berry, false, Modifier.align(BiasAlignment(0.92f, -0.34f)).size(20.dp))
    PeldetiaFlower(berry, true, Modifier.align(BiasAlignment(0.80f, 0.62f)).size(14.dp))
    PeldetiaFlower(berry, false, Modifier.align(BiasAlignment(-0.90f, 0.80f)).size(18.dp))
}

/** 5-petal flower: ovals rotated around the centre. */
@Composable
fun PeldetiaFlower(
    color: Color,
    filled: Boolean,
    modifier: Modifier = Modifier,
) {
    // clearAndSetSemantics with an empty block removes the flower from the accessibility tree.
    Canvas(modifier = modifier.clearAndSetSemantics {}) {
        // Using half the smaller side keeps the flower inside non-square bounds.
        val radius = size.minDimension / 2f
        // Each petal is 0.62 radius wide and one radius tall. For a 16dp flower: radius 8dp, petal
        // 4.96 × 8dp.
        val petalSize = Size(radius * 0.62f, radius)
        // The outline width is converted from dp to pixels so it stays the same on every screen
        // density.
        val style = if (filled) Fill else Stroke(width = 1.4.dp.toPx())
        // Five petals at 72° steps fill a full 360° turn evenly.
        repeat(5) { index ->
            rotate(degrees = index * 72f, pivot = center) {
                // The oval's bottom edge touches the centre and it extends one radius upward.
                // Rotating about the centre then fans the petals outward, each reaching the edge
                // of the bounds.
                drawOval(
                    color = color,
                    topLeft = Offset(center.x - petalSize.width / 2f, center.y - petalSize.height),
                    size = petalSize,
                    style = style,
                )
            }
        }
    }
}

/** Sign-off: a hairline rule holding a small flower, with a decorative
 *  script closing line beneath. */
@Composable
fun PeldetiaSignOff(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The same colour is used for both hairlines on either side of the flower.
    val rule = PeldetiaTheme.colors.blushDeep
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Row width: 64dp rule, then 10 + 14 + 10 = 34dp for the padded flower, then another 64dp
        // rule, 162dp in total.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(width = 64.dp, height = 1.dp)
                    .background(rule),
            )
            PeldetiaFlower(
                color = PeldetiaTheme.colors.berry.copy(alpha = 0.7f),
                filled = true,
                modifier = Modifier.padding(horizontal = 10.dp).size(14.dp),
            )
            Box(
                Modifier
                    .size(width = 64.dp, height = 1.dp)
                    .background(rule),
            )
        }
        // The closing line is hidden from screen readers, and FontWeight.Normal overrides
        // peldetiaScript's bold weight.
        Text(
            text = text,
            modifier = Modifier.padding(top = 10.dp).clearAndSetSemantics {},
            color = PeldetiaTheme.colors.rose,
            textAlign = TextAlign.Center,
            style = peldetiaScript.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 26.sp,
            ),
        )
    }
}
