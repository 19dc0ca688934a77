/*
 * Builds the light-surface card kit that screens compose instead of styling their own cards. The
 * tile and row composables all sit on PeldetiaLightCard's surface, border and 14dp corners, use
 * PeldetiaIconDisc as their leading chip, and merge title and detail into one accessibility node.
 * PeldetiaTileRow pairs two PeldetiaTile cells and relies on each tile filling its height.
 * PeldetiaPeopleRing lays avatars and flowers on a circle through the private onRing offset helper,
 * and the remaining button, pill and divider pieces share the same theme colors and typography.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared light-card building blocks. A “tile” is a rounded surface card with a shell-colored
 * border. Screens compose [PeldetiaTile] / [PeldetiaWideTile] / [PeldetiaTileRow] / [PeldetiaLightRow]
 * instead of styling cards themselves.
 */

/** Shared tile corner shape (light cards): 14dp rounded corners. */
val peldetiaTileShape: RoundedCornerShape = RoundedCornerShape(14.dp)

/**
 * White round icon disc with the shell border — the leading icon chip of light tiles and rows.
 */
@Composable
fun PeldetiaIconDisc(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 20.dp,
) {
    // Clip comes before background and border, so the white fill and the 1dp edge both follow the
    // circle rather than the square bounds; with the defaults this is a 40dp disc holding a 20dp
    // icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because every caller in this kit merges the disc into a parent
        // that supplies its own title text or description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = PeldetiaTheme.colors.cocoaInk,
        )
    }
}

/** Shared section-heading style for the light surfaces (uppercase caps label, optional trailing detail). */
@Composable
fun PeldetiaCapsLabel(text: String, modifier: Modifier = Modifier, detail: String? = null) {
    // The horizontal 4dp inset and 10dp bottom gap are fixed here, so a caller's modifier can add
    // spacing outside but not remove it.
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is uppercased at draw time, so callers pass normal-case text; weight(1f) takes
        // all spare width, which pushes any detail text to the end of the row, and heading() marks
        // it as a heading for screen readers.
        Text(
            text = text.uppercase(),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.chatStatus.copy(
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        // With a null detail the row holds only the weighted label, which still spans the full
        // width.
        if (detail != null) {
            Text(
                text = detail,
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp),
            )
        }
    }
}

/** The one card container: surface color / shell border / 14dp corners / soft elevation. */
@Composable
fun PeldetiaLightCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Every card shares the same 14dp corner shape, so elevation, clip, background and border line
    // up on one outline.
    val shape = peldetiaTileShape
    // Modifier order matters: the caller's modifier is applied first, then fillMaxWidth,
    // elevation, clip, fill, border, and finally clickable. Because clickable comes after clip,
    // the press ripple stays inside the rounded corners. A null onClick adds nothing, so the card
    // is not focusable or clickable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .peldetiaElevation(2.dp, shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.surface)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Light concept card: icon disc, optional corner [badge], title and an optional [detail] line.
 * Title and detail form the merged content description.
 */
@Composable
fun PeldetiaTile(
    icon: ImageVector,
    title: String,
    detail: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    badge: (@Composable () -> Unit)? = null,
) {
    // Null detail is dropped before joining, so a tile titled "Journal" with detail "3 entries"
    // reads "Journal. 3 entries", and with no detail reads just "Journal".
    val contentDescription = listOfNotNull(title, detail).joinToString(". ")
    // mergeDescendants folds the title and detail texts into one node that carries the joined
    // description, so a screen reader stops once per tile and not once per text.
    PeldetiaLightCard(
        onClick = onClick,
        modifier = modifier
            .fillMaxHeight() // expands to an equalized row height under PeldetiaTileRow's Min intrinsic
            .semantics(mergeDescendants = true) { this.contentDescription = contentDescription },
    ) {
        // With the 16dp padding inside, the 128dp minimum leaves 96dp for the disc, spacer and
        // text; taller text grows the tile past the minimum.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // at least 128dp tall
                .heightIn(min = 128.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weighted spacer pushes the badge to the top-end corner; without a badge the
            // spacer only fills empty space.
            Row(verticalAlignment = Alignment.Top) {
                PeldetiaIconDisc(icon = icon)
                Spacer(Modifier.weight(1f))
                badge?.invoke()
            }
            // Fixed 14dp gap between the icon row and the title, independent of how tall the badge
            // is.
            Spacer(Modifier.height(14.dp))
            Text(
                text = title,
                style = PeldetiaTypography.label.copy(fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold),
                color = PeldetiaTheme.colors.cocoaInk,
            )
            // A null detail removes the line entirely, including its 3dp top padding, so
            // title-only tiles are shorter by that amount.
            if (detail != null) {
                Text(
                    text = detail,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}

/** Two equal-height tiles side by side: the Min intrinsic height lets both cells fill the taller's
 *  height. Omitted [second] leaves a weighted spacer in its place. */
@Composable
fun PeldetiaTileRow(
    modifier: Modifier = Modifier,
    first: @Composable RowScope.() -> Unit,
    second: (@Composable RowScope.() -> Unit)? = null,
) {
    // IntrinsicSize.Min measures the row at the larger of its children's minimum heights, so cells
    // that use fillMaxHeight, as PeldetiaTile does, stretch to match. For example, a 128dp tile next
    // to one pushed to 150dp by two lines of detail both end up 150dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both slots run in RowScope, so callers are expected to give each cell
        // Modifier.weight(1f) for equal widths, as the spacer below does.
        first()
        // The weighted spacer keeps a lone first tile at half width, minus the 12dp gap, instead
        // of stretching across the row.
        if (second != null) second() else Spacer(Modifier.weight(1f))
    }
}

/** Wide destination card: text column on the left, an illustrated [pose] on the right half. */
@Composable
fun PeldetiaWideTile(
    icon: ImageVector,
    title: String,
    detail: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    pose: Int = R.drawable.peldetia_page_happy,
) {
    // Same joined description as PeldetiaTile: title, then detail if present, separated by ". ".
    val contentDescription = listOfNotNull(title, detail).joinToString(". ")
    // No fillMaxHeight here: the wide tile has its own fixed 128dp height and is not meant to be
    // equalized inside a tile row.
    PeldetiaLightCard(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = true) { this.contentDescription = contentDescription },
    ) {
        // The Box stacks its children in order, so the image is drawn first and the text column on
        // top of it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Illustration anchored to the card's bottom-end, filling the right half.
            Image(
                painter = painterResource(pose),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(0.5f)
                    .padding(top = 10.dp),
                alignment = Alignment.BottomEnd,
            )
            // The column takes 58% of the width while the image takes the right 50%, so they
            // overlap by 8%; on a 320dp-wide card the text ends at 185.6dp and the image starts at
            // 160dp, with the text drawn over it.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.58f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The column fills the 128dp height, so the weighted spacer below pushes the title
                // and detail to the bottom while the disc stays at the top.
                PeldetiaIconDisc(icon = icon)
                // The spacer absorbs all leftover height; if the title and detail grew taller than
                // the remaining space, they would be squeezed, since the box height is fixed.
                Spacer(Modifier.weight(1f))
                Text(
                    text = title,
                    style = PeldetiaTypography.label.copy(
                        fontSize = 16.sp,
                        lineHeight = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = PeldetiaTheme.colors.cocoaInk,
                )
                // A null detail leaves the title alone at the bottom edge of the column.
                if (detail != null) {
                    // Same detail style as PeldetiaTile, so both card sizes read alike.
                    Text(
                        text = detail,
                        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                        color = PeldetiaTheme.colors.taupe,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
    }
}

/**
 * Single clickable settings/list row. A [leading] composable wins over the [vector] icon disc;
 * pass neither for a label-only row. The [trailing] chevron is shown by default only when the
 * row has an [onClick].
 */
@Composable
fun PeldetiaLightRow(
    vector: ImageVector?,
    title: String,
    detail: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = if (onClick != null) ({
        // This default is computed from onClick when the call is made, so a row with no onClick
        // gets no chevron unless a trailing slot is passed explicitly, and passing null removes
        // the chevron from a clickable row.
        Icon(
            imageVector = PeldetiaLineIcons.chevron,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = PeldetiaTheme.colors.taupe,
        )
    }) else null,
) {
    // clickable comes before padding, so the press area and ripple cover the whole padded row. The
    // empty semantics block with mergeDescendants joins the title and detail into one node for
    // screen readers without setting a custom description.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Precedence is leading, then the vector disc, then nothing; a leading slot is shown even
        // when a vector is also given.
        if (leading != null) leading() else if (vector != null) PeldetiaIconDisc(icon = vector)
        // Start padding is 0dp only when there is no leading content at all, so label-only rows
        // start at the 16dp row inset. Otherwise a 14dp gap follows the 40dp disc, which puts the
        // text 70dp from the start edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp, start = if (leading == null && vector == null) 0.dp else 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the same 16sp semibold style as the tiles, so rows and cards read at
            // one weight.
            Text(
                text = title,
                style = PeldetiaTypography.label.copy(fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold),
                color = PeldetiaTheme.colors.cocoaInk,
            )
            // A null detail leaves a single-line row, which is 2dp plus the detail line shorter
            // than a two-line row.
            if (detail != null) {
                Text(
                    text = detail,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
                    color = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // The trailing slot sits after the weighted column, so it is always pushed to the end
        // edge.
        trailing?.invoke()
    }
}

/**
 * Ring of people around a dashed circle with a heart in the middle. Each [slots] entry sits on
 * the ring; small flowers are placed between neighbouring slots.
 */
@Composable
fun PeldetiaPeopleRing(
    slots: List<PeldetiaRingSlot>,
    modifier: Modifier = Modifier,
    maxSize: Dp = 280.dp,
) {
    // maxWidth from the constraints sizes the ring to the space the parent gives it, so the ring
    // shrinks on narrow screens.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The ring box is 86% of the available width, capped at maxSize. For example, 360dp of
        // width gives 309.6dp, capped to 280dp, so each avatar is 70dp and the ring radius is
        // 105dp. Avatar centers sit on the radius, so the avatars just touch the box edges.
        val boxSize = minOf(maxWidth * 0.86f, maxSize)
        val avatarSize = boxSize * 0.25f
        val radius = (boxSize - avatarSize) / 2f
        val ringColor = PeldetiaTheme.colors.blushDeep
        val heartColor = PeldetiaTheme.colors.berry
        // coerceAtLeast(1) avoids dividing by zero. An empty list gives a 360° step, and both
        // loops below then draw nothing but the ring and heart.
        val step = 360f / slots.size.coerceAtLeast(1)
        // The size is set explicitly, so the Canvas and the onRing offsets all measure from the
        // same square.
        Box(modifier = Modifier.size(boxSize)) {
            // The ring and heart are decorative, so their semantics are cleared and only the
            // avatar slots are exposed to accessibility.
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // The dashed ring of 4dp dashes and 8dp gaps is drawn at the same radius the
                // avatars are centered on, so it runs through each avatar's middle.
                drawCircle(
                    color = ringColor,
                    radius = radius.toPx(),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 8.dp.toPx())),
                    ),
                )
                // center is the middle of the Canvas, which fills the box, so the heart sits at
                // the ring's center.
                val heartCenter = center
                // The heart is built from fractions of this 26dp size, so its proportions hold on
                // any density.
                val heartSize = 26.dp.toPx()
                // Outlined heart in the middle of the ring
                val heart = Path().apply {
                    // The path starts at the bottom tip, 0.42 of the size below center (about
                    // 10.9dp at 26dp).
                    moveTo(heartCenter.x, heartCenter.y + heartSize * 0.42f)
                    // The left lobe curves out to about 0.62 of the size left of center and up to
                    // the top notch at 0.28 above center.
                    cubicTo(
                        heartCenter.x - heartSize * 0.62f, heartCenter.y - heartSize * 0.02f,
                        heartCenter.x - heartSize * 0.4f, heartCenter.y - heartSize * 0.62f,
                        heartCenter.x, heartCenter.y - heartSize * 0.28f,
                    )
                    // The right lobe mirrors the left one back to the bottom tip, so the shape is
                    // symmetric about the vertical line through the center.
                    cubicTo(
                        heartCenter.x + heartSize * 0.4f, heartCenter.y - heartSize * 0.62f,
                        heartCenter.x + heartSize * 0.62f, heartCenter.y - heartSize * 0.02f,
                        heartCenter.x, heartCenter.y + heartSize * 0.42f,
                    )
                    // close() joins the end point to the start point, which are the same point, so
                    // the stroke corner at the tip is joined cleanly.
                    close()
                }
                // The heart is drawn as an outline only, never filled.
                drawPath(heart, color = heartColor, style = Stroke(width = 1.6.dp.toPx()))
                // Eight short rays around the heart
                for (i in 0 until 8) {
                    // The 45° steps starting at -90° begin with a ray pointing straight up (screen
                    // y grows downward) and go clockwise.
                    val angle = Math.toRadians((i * 45 - 90).toDouble())
                    // direction is a unit vector, so multiplying it by a length gives a point that
                    // far from the heart center.
                    val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                    // Each ray runs from 0.85 to 1.05 of the heart size away from center, which is
                    // 22.1dp to 27.3dp for the 26dp heart, at half the heart color's alpha.
                    drawLine(
                        color = heartColor.copy(alpha = 0.5f),
                        start = heartCenter + direction * (0.85f * heartSize),
                        end = heartCenter + direction * (1.05f * heartSize),
                        strokeWidth = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
            // Flowers are drawn before the avatars, so an avatar overlapping a flower covers it.
            for (index in slots.indices) {
                // Each flower sits half a step after its slot, between slot index and index+1.
                // With 6 slots the step is 60°, so the first flower is at -60° and the first
                // avatar at -90°.
                PeldetiaFlower(
                    PeldetiaTheme.colors.rose.copy(alpha = 0.75f),
                    true,
                    Modifier.onRing(index * step - 90f + step / 2f, radius, boxSize, 12.dp).size(12.dp),
                )
            }
            // The first slot is at -90°, the top of the ring, and the rest follow clockwise one
            // step apart. With a 280dp box and 70dp avatars, onRing places slot 0 at offset
            // (105dp, 0dp).
            slots.forEachIndexed { index, slot ->
                val slotModifier = Modifier.onRing(index * step - 90f, radius, boxSize, avatarSize).size(avatarSize)
                // Peldetia and Person slots share the same elevation, blush fill and 3dp white ring;
                // Peldetia shows a fixed image and is not clickable.
                when (slot) {
                    PeldetiaRingSlot.Peldetia -> Image(
                        painter = painterResource(R.drawable.peldetia_avatar_smile),
                        contentDescription = "Peldetia",
                        contentScale = ContentScale.Crop,
                        modifier = slotModifier
                            .peldetiaElevation(4.dp, CircleShape)
                            .clip(CircleShape)
                            .background(PeldetiaTheme.colors.blush)
                            .border(3.dp, Color.White, CircleShape),
                    )
                    is PeldetiaRingSlot.Person -> Box(
                        modifier = slotModifier
                            .peldetiaElevation(4.dp, CircleShape)
                            .clip(CircleShape)
                            .background(PeldetiaTheme.colors.blush)
                            .border(3.dp, Color.White, CircleShape)
                            .clickable(role = Role.Button, onClick = slot.onClick)
                            .semantics { contentDescription = slot.name + ". Tap to edit." },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The initial comes from the trimmed name's first character, uppercased; a
                        // blank or whitespace-only name shows "?". The Box's own description of
                        // the name plus "Tap to edit." is what a screen reader announces.
                        Text(
                            text = slot.name.trim().firstOrNull()?.uppercase() ?: "?",
                            style = PeldetiaTypography.label.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                            color = PeldetiaTheme.colors.berry,
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PeldetiaRingSlot.Empty -> {
                        // A local val lets the nullable onClick be checked once and then passed as
                        // a non-null lambda to clickable.
                        val onAdd = slot.onClick
                        // Empty slots have no elevation or fill, only a dashed outline, so they
                        // read as open places on the ring.
                        Box(
                            modifier = slotModifier
                                .clip(CircleShape)
                                .then(
                                    if (onAdd != null) {
                                        // Only empty slots with a handler are clickable and
                                        // announced as "Add someone".
                                        Modifier
                                            .clickable(role = Role.Button, onClick = onAdd)
                                            .semantics { contentDescription = "Add someone" }
                                    } else {
                                        // Without a handler the slot is visual only and hidden
                                        // from screen readers.
                                        Modifier.clearAndSetSemantics {}
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This Canvas draws at the slot's size, so size here is the slot's
                            // size (avatarSize), not the ring box.
                            Canvas(Modifier.fillMaxSize()) {
                                // The radius is pulled in by 1dp so the 1.5dp stroke, centered on
                                // the path, stays mostly inside the clipped circle; its dashes are
                                // 4dp with 5dp gaps, tighter than the big ring's.
                                drawCircle(
                                    color = ringColor,
                                    radius = size.minDimension / 2f - 1.dp.toPx(),
                                    style = Stroke(
                                        width = 1.5.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx())),
                                    ),
                                )
                            }
                            // The plus icon has no description because the enclosing Box already
                            // supplies "Add someone" when the slot is actionable.
                            Icon(
                                imageVector = PeldetiaLineIcons.plus,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = PeldetiaTheme.colors.roseDeep,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Offsets an item of [itemSize] so its center sits on a circle of [radius] at [degrees] inside a [boxSize] box. */
private fun Modifier.onRing(degrees: Float, radius: Dp, boxSize: Dp, itemSize: Dp): Modifier {
    // Degrees are measured clockwise from the positive x axis because screen y points down; -90°
    // is the top.
    val angle = Math.toRadians(degrees.toDouble())
    // The offset moves the item's top-left corner so its center lands on the circle. For example,
    // a 280dp box, 105dp radius, 70dp item at 0° gives x = 140 + 105 - 35 = 210dp and y = 140 + 0
    // - 35 = 105dp.
    return offset(
        x = boxSize / 2f + radius * cos(angle).toFloat() - itemSize / 2f,
        y = boxSize / 2f + radius * sin(angle).toFloat() - itemSize / 2f,
    )
}

/** Full-width button: berry fill when [filled], otherwise a bordered surface with berry content. */
@Composable
fun PeldetiaWideButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    filled: Boolean = true,
) {
    // 12dp corners make the button slightly less rounded than the 14dp tiles.
    val shape = RoundedCornerShape(12.dp)
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded shape. The border is added only in the outlined style, and heightIn keeps the button
    // at least 52dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(if (filled) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.surface)
            .then(if (filled) Modifier else Modifier.border(1.dp, PeldetiaTheme.colors.shellEdge, shape))
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text share one color: onBerry over the berry fill, or berry over the surface.
        val contentColor = if (filled) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.berry
        // A null icon leaves the text alone, centered by the row's arrangement.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp).size(18.dp),
                tint = contentColor,
            )
        }
        // The text has no weight, so it keeps its own width and the icon and text stay centered
        // together.
        Text(
            text = text,
            color = contentColor,
            style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Small tinted pill with a colored dot and a status label. */
@Composable
fun PeldetiaStatusPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // PeldetiaShapes.pill has 50 percent corners, so both ends are fully round at any height.
    // The fill is the status color at 12% alpha, with the full color kept for the dot and text.
    Row(
        modifier = modifier
            .clip(PeldetiaShapes.pill)
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp dot uses the full-strength status color.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color)
        )
        // The 5dp start padding is the gap between the dot and the label.
        Text(
            text = text,
            color = color,
            style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/** Small cocoa-ink pill button with a white label, for one quick action on a light card. */
@Composable
fun PeldetiaInkPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = PeldetiaTheme.colors.onCocoa,
        style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
        modifier = modifier
            .clip(PeldetiaShapes.pill)
            .background(PeldetiaTheme.colors.cocoaInk)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Hairline divider between light rows, inset by [startInset] on the start side. */
@Composable
fun PeldetiaLightDivider(startInset: Dp = 70.dp) {
    // The 70dp default inset matches the text start in PeldetiaLightRow (16dp row padding + 40dp disc
    // + 14dp gap), so the line starts under the titles rather than under the icons; the 16dp end
    // inset matches the row's end padding.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = startInset, end = 16.dp)
            .height(1.dp)
            .background(PeldetiaTheme.colors.shellEdge)
    )
}
