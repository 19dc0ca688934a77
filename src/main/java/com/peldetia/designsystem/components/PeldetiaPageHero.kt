/*
 * Lays out a page header with a posed mascot image at the bottom end, a title column at the bottom
 * start, and an optional back button at top start. The mascot height comes from the compact flag
 * first. The mascot width then follows from the pose aspect, and the width left for the title
 * column follows from the measured max width. That width sets both the column's width cap and a
 * font-size search that measures the title's longest word at falling sizes. The pose also chooses
 * the bitmap, the rig, and whether a blink overlay runs.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/** Headroom added above the mascot in the hero's minimum height. */
private val HERO_HEADROOM = 22.dp
/** Top padding that keeps the title column clear of the back button. */
private val BACK_BUTTON_ROOM = 60.dp
private val MASCOT_HEIGHT = 240.dp
// Mascot height in compact mode, where the title also starts from a
// smaller size.
private val COMPACT_MASCOT_HEIGHT = 190.dp
// How far the mascot is pushed down past the hero's bottom edge.
private val SEAT_OVERLAP = 24.dp
/**
 * Used as the mascot's end padding and also subtracted from the width left for the title column.
 */
private val CARD_MARGIN = 20.dp
// How far the title column may reach past the mascot's drawn width
// (∝ height × aspect).
private val TITLE_OVERLAP = 16.dp
// Compact mode instead keeps this gap between the title column and the
// mascot.
private val COMPACT_GAP = 6.dp

/**
 * The page hero: the posed mascot sits at the bottom end, the title
 * column at the bottom start, kept to the width beside the mascot.
 *
 * @param pose   Which full body the mascot shows ([PeldetiaPagePose]).
 * @param onBack when non-null, an [PeldetiaBackButton] is shown top-start.
 * @param subtitle optional line under the title.
 * @param below optional content rendered after the title, inside the
 *   same column.
 * @param compact smaller mascot, a smaller starting title size (34sp),
 *   no icon ring, and a gap instead of an overlap between the title
 *   column and the mascot.
 */
@Composable
fun PeldetiaPageHero(
    title: String,
    icon: ImageVector,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    pose: PeldetiaPagePose = PeldetiaPagePose.Resting,
    backDescription: String = "Back",
    below: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
) {
    // Chosen first because both the hero's minimum height and the mascot width depend on it. The
    // hero is at least 22 + 240 = 262dp tall normally and 22 + 190 = 212dp in compact mode.
    val mascotHeight = if (compact) COMPACT_MASCOT_HEIGHT else MASCOT_HEIGHT
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            // At least tall enough for the mascot; may grow with taller
            // content.
            .heightIn(min = HERO_HEADROOM + mascotHeight),
    ) {
        // Example: maxWidth 400dp, height 240dp and aspect 0.75 give mascotWidth 180dp and
        // cardHalf 400 − 20 − 180 + 16 = 216dp. In compact mode, 190dp with the same aspect gives
        // 142.5dp and 400 − 20 − 142.5 − 6 = 231.5dp.
        val mascotWidth = mascotHeight * pose.aspect
        // Width left for the title column: everything beside the mascot,
        // plus the allowed overlap (or minus the compact gap).
        val cardHalf = (maxWidth - CARD_MARGIN - mascotWidth) +
            if (compact) -COMPACT_GAP else TITLE_OVERLAP
        // Loaded from the pose's drawable; the frames lambda below always returns this one bitmap.
        val poseBitmap = ImageBitmap.imageResource(pose.drawable)
        // Starts with the idle action and is passed to the image together with the rig.
        val state = rememberPeldetiaLife(PeldetiaAction.Idle)
        // Only the resting pose blinks; other poses get no overlay.
        val sittingBlink = if (pose == PeldetiaPagePose.Resting) {
            rememberSittingBlink()
        } else { { _: PeldetiaLifePose -> null } }
        // The non-resting branch above returns null for every PeldetiaLifePose, so the image always
        // receives an overlay lambda. The y offset moves the mascot 24dp past the bottom edge
        // without changing the hero's measured height. Height plus aspectRatio make its drawn
        // width equal mascotWidth.
        PeldetiaAliveImage(
            frame = { poseBitmap },
            rig = pose.rig,
            life = state,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = CARD_MARGIN)
                .offset(y = SEAT_OVERLAP)
                .height(mascotHeight)
                .aspectRatio(pose.aspect),
            alignment = Alignment.TopEnd,
            overlay = sittingBlink,
        )
        // Optional back button in the top-start corner.
        if (onBack != null) {
            // Sits in the top-start corner; the title column's 60dp top padding keeps the column
            // below it.
            PeldetiaBackButton(
                onClick = onBack,
                modifier = Modifier.padding(start = 12.dp, top = 8.dp),
                contentDescription = backDescription,
            )
        }

        // The title shrinks in 2sp steps from its cap, no lower than
        // 24sp, until its longest word fits the column.
        val lockupBottom = 22.dp
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // This is the same limit as the column's widthIn cap, converted to pixels so it can be
        // compared with measured text widths. In the 216dp example it is 194dp. If the hero is
        // narrow enough for this to go negative, no size fits and the title uses 24sp.
        val startSafeWidth = with(density) {
            (cardHalf - lockupBottom).toPx()
        }
        // The title is split only on spaces, and ties go to the first longest word. An empty title
        // yields one empty word, which fits at the cap. The longest word sets the narrowest width
        // the title can take, since the other words can wrap onto further lines.
        val longestWord = title.split(' ').maxByOrNull { it.length } ?: ""
        // Compact mode starts from a smaller title size.
        val titleCap = if (compact) 34f else 40f
        // Recomputed only when the title, the available width or the cap changes, so measuring
        // does not rerun on every recomposition.
        val titleSize = remember(title, startSafeWidth, titleCap) {
            // Yields 40, 38, …, 24, or 34 … 24 in compact mode. takeIf returns null at 22, which
            // ends the sequence. The first size whose longest-word width fits is kept.
            generateSequence(titleCap) { (it - 2f).takeIf { n -> n >= 24f } }
                .firstOrNull { size ->
                    measurer.measure(
                        longestWord,
                        peldetiaScript.copy(fontSize = size.sp),
                    ).size.width <= startSafeWidth
                } ?: 24f
        }
        // Line height sits 4sp above the font size.
        val titleStyle = peldetiaScript.copy(
            fontSize = titleSize.sp,
            lineHeight = (titleSize + 4f).sp,
        )
        // The column is aligned bottom-start with 22dp bottom padding and stacks its content from
        // the top. Its top padding and width cap keep it below the back button and beside the
        // mascot.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = lockupBottom,
                    top = BACK_BUTTON_ROOM,
                    bottom = 22.dp,
                )
                // Keep the column beside the mascot.
                .widthIn(max = cardHalf - lockupBottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Compact mode drops the icon ring.
            if (!compact) PeldetiaHeroRing(
                icon = icon,
                modifier = Modifier.padding(start = 18.dp),
            )
            // Uses the size found above, so the longest word fits on one line whenever a size from
            // the cap down to 24sp allows it.
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = 2.dp)
                    // Announced as a heading by screen readers.
                    .semantics { heading() },
                color = PeldetiaTheme.colors.berry,
                style = titleStyle,
            )
            // Skipped entirely when null, so no 2dp gap is added under the title.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = PeldetiaTheme.colors.cocoa,
                    style = PeldetiaTypography.chatStatus.copy(
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                    ),
                )
            }
            // Extra content from the caller, below the title.
            below?.invoke()
        }
    }
}
