/*
 * Draws a stateless promotional card that the caller shows or removes. The card keeps no
 * visibility state, so tapping the close control only invokes onHide, and the caller must then
 * stop composing the card. The outer Box stacks two layers: a padded row holding the image, three
 * text lines and a pill-shaped Follow control, and a close target aligned over the top-end corner.
 * Tapping Follow passes the fixed URL constant to the URI handler read from the composition.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation

// Small, dismissible promotional card that links to Instagram.
//
//   • Left: square thumbnail image + "From the Peldetia team" eyebrow,
//     "Follow Peldetia on Instagram" heading, handle sub-label.
//   • Right: "Follow" button → opens the Instagram page via UriHandler.
//   • Top-right: X icon → calls [onHide].
private const val INSTAGRAM_URL = "https://www.instagram.com/examplestudio/"

/**
 * All text, the image and the link are fixed, so every instance looks the same apart from the
 * caller's modifier. That modifier comes first in the chain, so the caller's constraints apply
 * before the card's own elevation and clipping.
 */
@Composable
fun PeldetiaInstagramCard(
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because a CompositionLocal can only be read during composition, not inside the
    // click lambda that uses it.
    val uri = LocalUriHandler.current
    // One shape is shared by elevation, clip and border, so all three follow the same 20dp
    // corners.
    val shape = RoundedCornerShape(20.dp)

    // The clip comes before the background so the fill stays inside the rounded corners. The
    // border is drawn after it with the same shape. A Box is used so the close target can overlap
    // the row instead of taking space in it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .peldetiaElevation(3.dp, shape)
            .clip(shape)
            .background(PeldetiaTheme.colors.shell)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, shape),
    ) {
        // ── Main row: thumbnail + text + CTA ─────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 40.dp, top = 15.dp, bottom = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Square thumbnail
            Image(
                painter = painterResource(id = R.drawable.peldetia_page_happy),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(PeldetiaTheme.colors.blush),
            )
            // weight(1f) gives this column whatever width is left after the 60dp image and the
            // Follow control, so long text is squeezed rather than pushing the button off the
            // card. The row's 40dp end padding reserves room on the right for the 44dp close
            // target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 10.dp),
            ) {
                // No maxLines is set here, so on a narrow column this line can wrap and make the
                // card taller.
                Text(
                    text = "FROM THE PELDETIA TEAM",
                    style = PeldetiaTypography.chatStatus.copy(
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp,
                    ),
                    color = PeldetiaTheme.colors.berry,
                )
                // The heading and the handle are capped at one line with an ellipsis, so only the
                // eyebrow above can add height.
                Text(
                    text = "Follow Peldetia on Instagram",
                    style = PeldetiaTypography.label.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    ),
                    color = PeldetiaTheme.colors.cocoaInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // This handle is repeated in the Follow control's content description and matches
                // the URL constant, so changing it means updating all three.
                Text(
                    text = "@examplestudio",
                    style = PeldetiaTypography.chatStatus.copy(
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    ),
                    color = PeldetiaTheme.colors.taupe,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // ── CTA button — end of the row ───────────────────────────────────
            Text(
                text = "Follow",
                style = PeldetiaTypography.label.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                color = PeldetiaTheme.colors.onBerry,
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .clip(PeldetiaShapes.pill)
                    .background(PeldetiaTheme.colors.berry)
                    .clickable(role = Role.Button) {
                        // Opening the link may fail (e.g. no browser); ignore errors.
                        runCatching { uri.openUri(INSTAGRAM_URL) }
                    }
                    .semantics { contentDescription = "Follow @examplestudio on Instagram" }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            )
        }

        // ── Dismiss X — top-right corner ─────────────────────────────────────
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onHide)
                .semantics { contentDescription = "Close" },
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the parent Box already sets the "Close" label, so
            // screen readers announce the control once.
            Icon(
                imageVector = PeldetiaIcons.close,
                contentDescription = null,
                tint = PeldetiaTheme.colors.taupe,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
