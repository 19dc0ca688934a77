/*
 * Shows an update prompt card whose presence the caller drives through the visible flag, with the
 * slide or fade chosen once per composition from the Reduce Motion setting. A tap anywhere on the
 * card or on Update calls onUpdate, and Later calls onLater; the component keeps no state of its
 * own, so hiding the card after either callback is left to the caller. The message text is built
 * from versionName and notes on each recomposition. Because the card is a polite live region,
 * accessibility services announce it when it appears without cutting off speech already in
 * progress.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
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
 * The "A new Peldetia is ready" update invitation.
 *
 * Never pushy: nothing happens without the visitor's tap. Tapping the card or "Update" calls [onUpdate];
 * "Later" is an equal exit and calls [onLater]. The toast glides in from the trailing edge under a spring and
 * sails out on a 320 ms ease-in; under Reduce Motion both become a plain fade.
 *
 * The caller owns visibility through [visible].
 */
@Composable
fun PeldetiaUpdateToast(
    visible: Boolean,
    versionName: String,
    notes: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reduce Motion swaps the slide for a plain fade: no directional transforms, just content
    // appearing and disappearing in place.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // The offset lambda gets the card's measured width in pixels and returns where the slide
    // starts; for a 360 px card that is 360 + 90 = 450 px to the right of its resting place, so
    // the card begins fully out of view. Integer division truncates, so a 350 px card starts 350 +
    // 87 = 437 px away.
    val enterTransition = if (reduceMotion) fadeIn(tween(200)) else slideInHorizontally(
        // Push in from a quarter-width past the trailing edge under a spring.
        animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow)
    ) { it + it / 4 }
    // The exit ends at the same width-and-a-quarter offset the enter starts from. The spring on
    // the way in has no fixed length, while the 320 ms tween gives the way out an exact one; with
    // Reduce Motion, both directions take 200 ms.
    val exitTransition = if (reduceMotion) fadeOut(tween(200)) else slideOutHorizontally(
        // One confident sail off the trailing edge on a 320 ms ease-in, a quarter-width past it.
        animationSpec = tween(durationMillis = 320, easing = FastOutLinearInEasing)
    ) { it + it / 4 }
    // The caller's modifier goes on the animated container, not on the card, so its placement
    // applies to the whole transition. The content stays composed until the exit animation
    // finishes, and flipping visible back mid-exit reverses the animation rather than restarting
    // it.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        // Trailing-edge glide: the toast enters from and exits to the trailing side.
        enter = enterTransition,
        exit = exitTransition
    ) {
        // Modifier order matters here: the shadow comes before the background so it sits beneath
        // it, the border is drawn over the fill, and the click ripple covers the whole bordered
        // card. The semantics block sets mergeDescendants to false so Later and Update stay
        // separately focusable for accessibility services.
        Column(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 380.dp)
                // Warm elevation shadow on a square-cornered card.
                .peldetiaElevation(8.dp, RectangleShape)
                .background(PeldetiaTheme.colors.shell)
                .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = RectangleShape)
                // The whole card is a tap target: one tap anywhere outside Later/Update is a "yes".
                .clickable(
                    onClickLabel = "Download the new Peldetia",
                    onClick = onUpdate
                )
                .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
        ) {
            // The berry top rule.
            Box(Modifier.fillMaxWidth().height(3.dp).background(PeldetiaTheme.colors.berry))
            Column(Modifier.padding(start = 20.dp, end = 22.dp, top = 18.dp, bottom = 14.dp)) {
                // Top alignment keeps the icon level with the title even when the message wraps
                // onto several lines.
                Row(verticalAlignment = Alignment.Top) {
                    // The app mark as inline identity.
                    Image(
                        painter = painterResource(R.drawable.peldetia_app_icon),
                        // Decorative: the title beside it names the announcement.
                        contentDescription = null,
                        // Rounded to 14 dp corners.
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)),
                    )
                    // The weight gives this column whatever width is left beside the 52 dp icon,
                    // so long notes wrap inside the card instead of pushing past its 380 dp
                    // maximum.
                    Column(Modifier.weight(1f).padding(start = 14.dp)) {
                        Text(
                            "A new Peldetia is ready",
                            color = PeldetiaTheme.colors.berry,
                            style = PeldetiaTypography.label.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp,
                            ),
                        )
                        // The release notes when present, then the one honest question.
                        Text(
                            buildString {
                                // With versionName "2.4" and blank notes, this produces "Version
                                // 2.4. Want to update?"; with notes "Faster replies." it produces
                                // "Version 2.4. Faster replies. Want to update?".
                                append("Version $versionName.")
                                // A whitespace-only notes value is skipped, so it cannot leave a
                                // double space. Non-blank notes are appended as given, so
                                // punctuation is the caller's responsibility.
                                if (notes.isNotBlank()) append(" $notes")
                                append(" Want to update?")
                            },
                            modifier = Modifier.padding(top = 3.dp),
                            color = PeldetiaTheme.colors.cocoaInk,
                            style = PeldetiaTypography.chatStatus.copy(fontSize = 14.sp, lineHeight = 20.sp),
                        )
                    }
                }
                // The sign-off's weight takes the spare width, which pushes Later and Update to
                // the end of the row. The 40 dp minimum height matches the buttons.
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Peldetia's own sign-off, in her script face.
                    Text(
                        "— Peldetia",
                        modifier = Modifier.weight(1f),
                        color = PeldetiaTheme.colors.berry,
                        style = peldetiaScript.copy(
                            fontWeight = FontWeight.Normal,
                            fontSize = 20.sp,
                            lineHeight = 24.sp,
                        ),
                    )
                    // Later: quiet taupe text, a first-class exit.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 40.dp)
                            .clickable(role = Role.Button, onClick = onLater)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The clickable sits before the padding, so the padded area is part of the
                        // tap target. This inner clickable consumes the tap, so pressing Later
                        // does not also trigger the card's onUpdate.
                        Text(
                            "Later",
                            color = PeldetiaTheme.colors.taupe,
                            style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                        )
                    }
                    // Update: the one filled button, onBerry text on berry.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 40.dp)
                            .background(PeldetiaTheme.colors.berry, RectangleShape)
                            .clickable(role = Role.Button, onClick = onUpdate)
                            .padding(horizontal = 20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The background comes before the clickable so the ripple draws over the
                        // berry fill. This button reuses the card's onUpdate, so the caller gets
                        // the same callback wherever the visitor says yes.
                        Text(
                            "Update",
                            color = PeldetiaTheme.colors.onBerry,
                            style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}
