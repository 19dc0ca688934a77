/*
 * Builds a dismissible voice offer card that slides in from the right when `visible` turns true
 * and back out when it turns false. One reduced-motion flag, read once, picks both the enter and
 * exit transitions and the length of the progress-fill animation. The card shows an avatar and
 * text, an optional download track driven by `progress`, a signature line, and action buttons.
 * Passing a null `progress` or `primaryLabel` leaves the matching element out. Clicks are handed
 * straight to `onSecondary` and `onPrimary`, and the card holds no state of its own beyond the
 * animated fill.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * Voice offer banner for the chat top area. Title + message, optional
 * download progress bar ([progress] is `null` for the plain offer step; a value
 * shows a berry progress track), a script signature, and a secondary
 * + optional primary action. Width is clamped. Enters
 * from the right edge (fade-only under reduced motion); announced via a polite live region.
 *
 * @param progress download progress in 0f..1f, or null for the offer step (no bar).
 * @param primaryLabel null hides the primary action.
 */
@Composable
fun PeldetiaVoiceBanner(
    visible: Boolean,
    title: String,
    message: String,
    progress: Float?,
    primaryLabel: String?,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once and reused below, so the transitions and the progress animation always switch
    // together when the setting changes.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // Under reduced motion the card only fades over 200 ms and never moves.
    val enter = if (reduceMotion) {
        fadeIn(tween(200))
    } else {
        // The start offset is the card's own width plus a quarter of it, computed in integer
        // pixels, so a 360 px card starts 360 + 90 = 450 px to the right.
        slideInHorizontally(
            animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow),
            initialOffsetX = { it + it / 4 },
        )
    }
    // The exit mirrors the entry with a fade under reduced motion.
    val exit = if (reduceMotion) {
        fadeOut(tween(200))
    } else {
        // Uses the same width-plus-quarter offset as the entry, but runs a fixed 320 ms tween that
        // speeds up as it leaves instead of the bouncy entry spring.
        slideOutHorizontally(
            animationSpec = tween(320, easing = FastOutLinearInEasing),
            targetOffsetX = { it + it / 4 },
        )
    }
    // The caller's modifier goes on the animated wrapper, not on the card, so placement applies to
    // the wrapper while the card's size comes from its own chain below.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // Width is held between 320 and 380 dp. Elevation comes before the background so the
        // shadow sits outside the fill, and the border comes after so it draws on top of it.
        Column(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 380.dp)
                .peldetiaElevation(8.dp, RectangleShape)
                .background(PeldetiaTheme.colors.shell)
                .border(1.dp, PeldetiaTheme.colors.shellEdge, RectangleShape)
                .semantics(mergeDescendants = false) {
                    // A polite live region asks screen readers to announce content changes without
                    // interrupting speech already in progress. Because `mergeDescendants` is
                    // false, the children stay separately focusable.
                    liveRegion = LiveRegionMode.Polite
                },
        ) {
            // Berry top stripe.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(PeldetiaTheme.colors.berry),
            )
            // Insets are asymmetric: 20 dp at the start and 22 dp at the end.
            Column(modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 22.dp, bottom = 14.dp)) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Decorative only, so the null description keeps it out of screen-reader
                    // focus. The clip comes before the background so the blush fill is also
                    // circular, and Crop fills the 52 dp circle.
                    Image(
                        painter = painterResource(R.drawable.peldetia_avatar_smile),
                        contentDescription = null,
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(PeldetiaTheme.colors.blush),
                        contentScale = ContentScale.Crop,
                    )
                    // The weight gives the text column whatever width the avatar leaves, so long
                    // titles wrap instead of widening the row.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 14.dp),
                    ) {
                        Text(
                            text = title,
                            color = PeldetiaTheme.colors.berry,
                            style = PeldetiaTypography.label.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp,
                            ),
                        )
                        Text(
                            text = message,
                            modifier = Modifier.padding(top = 3.dp),
                            color = PeldetiaTheme.colors.cocoaInk,
                            style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
                        )
                    }
                }

                // The track exists only while `progress` is non-null. Switching back to null
                // removes the bar along with its animation state.
                if (progress != null) {
                    // The target is clamped, so 1.2 becomes 1.0 and -0.1 becomes 0. A zero
                    // duration under reduced motion makes the fill jump straight to each new
                    // value.
                    val fill by animateFloatAsState(
                        targetValue = progress.coerceIn(0f, 1f),
                        animationSpec = tween(if (reduceMotion) 0 else 300),
                        label = "voiceDownload",
                    )
                    Box(
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(PeldetiaTheme.colors.blush)
                            .semantics(mergeDescendants = false) {
                                // Reports the incoming `progress` rather than the animated `fill`,
                                // so accessibility services get the new value at once instead of
                                // the in-between values.
                                progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                            },
                    ) {
                        // The fill is a fraction of the track width. For example, 0.4 on a 340 dp
                        // track draws 136 dp. The parent's clip rounds the outer corners of the
                        // track.
                        Box(
                            Modifier
                                .fillMaxWidth(fill)
                                .height(6.dp)
                                .background(PeldetiaTheme.colors.berry),
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight pushes the buttons to the end of the row, whatever the length of
                    // their labels.
                    Text(
                        text = "— Peldetia",
                        modifier = Modifier.weight(1f),
                        color = PeldetiaTheme.colors.berry,
                        style = peldetiaScript.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 24.sp,
                        ),
                    )
                    // Always shown. The click target comes before the padding, so the 14 dp side
                    // padding is part of the touch area, with a minimum height of 40 dp.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 40.dp)
                            .clickable(role = Role.Button, onClick = onSecondary)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = secondaryLabel,
                            color = PeldetiaTheme.colors.taupe,
                            style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                        )
                    }
                    // A null label removes the primary button entirely, leaving only the secondary
                    // action.
                    if (primaryLabel != null) {
                        // The background comes before the click target so the press indication
                        // draws over the berry fill, and the 20 dp padding is inside the touch
                        // area.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 40.dp)
                                .background(PeldetiaTheme.colors.berry)
                                .clickable(role = Role.Button, onClick = onPrimary)
                                .padding(horizontal = 20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = primaryLabel,
                                color = PeldetiaTheme.colors.onBerry,
                                style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
            }
        }
    }
}
