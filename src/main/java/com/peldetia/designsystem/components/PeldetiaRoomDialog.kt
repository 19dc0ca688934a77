/*
 * Shows a modal dialog whose header is an illustrated room scene with a label, a title and a
 * character image, followed by a message, optional caller content and an action row.
 * PeldetiaRoomDialog owns the dialog window, the lift animation and the choice of actions. It passes
 * the label, title, image and an animation flag to Room, which stacks a background picture, a
 * scrim, the avatar, a bottom fade and the text inside one Box. Room only follows the animation
 * flag; the decision is made here from reduce-motion and showAvatar.
 */
package com.peldetia.designsystem.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

@Composable
fun PeldetiaRoomDialog(
    label: String,
    title: String,
    message: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
    links: List<PeldetiaDialogLink> = emptyList(),
    @DrawableRes imageRes: Int = R.drawable.peldetia_sitting,
    persistent: Boolean = false,
    showAvatar: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Read outside the Dialog block; it is used only to decide whether the header avatar animates.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // A persistent dialog ignores outside taps and back presses.
    Dialog(onDismissRequest = { if (!persistent) onDismiss() }) {
        // Springs between 0 and 1 as showAvatar changes; with no bounce the value never
        // overshoots. At 0.5, for example, the card is shifted 90dp down.
        val liftProgress by animateFloatAsState(
            targetValue = if (showAvatar) 1f else 0f,
            animationSpec =
                spring(
                    stiffness = Spring.StiffnessMediumLow,
                    dampingRatio = Spring.DampingRatioNoBouncy,
                ),
            label = "room-dialog-lift",
        )
        // graphicsLayer comes first so the clipped, bordered card moves as one piece. clip comes
        // before background so the fill follows the 16dp corners.
        Column(
            modifier =
                Modifier
                    .graphicsLayer { translationY = 180.dp.toPx() * liftProgress }
                    .clip(RoundedCornerShape(16.dp))
                    .background(PeldetiaTheme.colors.shell)
                    .border(1.dp, PeldetiaTheme.colors.taupe.copy(alpha = 0.48f), RoundedCornerShape(16.dp))
                    .padding(bottom = 4.dp),
        ) {
            // Only the default sitting drawable can animate, and only when reduce-motion is off and
            // showAvatar is true. Any custom imageRes is drawn as a static image.
            Room(label = label, title = title, imageRes = imageRes, animated = imageRes == R.drawable.peldetia_sitting && (!reduceMotion && showAvatar))
            PeldetiaDialogParagraph(text = message)
            // Caller content sits between the message and the actions, inside the card's
            // ColumnScope.
            if (content != null) content()
            // A persistent dialog shows one tall primary button and never renders links. Because
            // dismiss requests are ignored, that button is the only action offered.
            if (persistent) {
                Spacer(Modifier.height(6.dp))
                PeldetiaRedButton(text = primaryLabel, onClick = onPrimary, modifier = Modifier.padding(horizontal = 14.dp), tall = true)
            } else {
                PeldetiaRedDialogActions(primaryLabel = primaryLabel, onPrimary = onPrimary, links = links)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Builds the header: at least 186dp tall, with clipToBounds trimming the avatar where its offset
 * pushes it past the bottom-right edge.
 */
@Composable
private fun Room(
    label: String,
    title: String,
    @DrawableRes imageRes: Int,
    animated: Boolean,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 186.dp)
                .clipToBounds(),
    ) {
        // The background fills the header and is cropped from its top-center, so a taller header
        // shows more of the lower part.
        Image(
            painter = painterResource(R.drawable.peldetia_home_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter,
            modifier = Modifier.matchParentSize(),
        )
        // The cream scrim is nearly opaque on the left (0.92) and fades to 0.10 on the right. This
        // keeps the text readable while leaving the avatar side mostly visible.
        Box(
            modifier =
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
        // Shared by both avatar branches so their layout matches. The 180dp height with this
        // aspect ratio gives a width of about 144.5dp, and the 14dp/13dp offset lets clipping cut
        // off the right and bottom edges.
        val avatarModifier = Modifier.align(Alignment.BottomEnd).offset(x = 14.dp, y = 13.dp).height(180.dp).aspectRatio(PeldetiaPagePose.Resting.aspect)
        if (animated) {
            // One bitmap serves every pose; frame is keyed on it so the lambda changes only
            // when the resource changes.
            val bitmap = ImageBitmap.imageResource(imageRes)
            val sittingBlink = rememberSittingBlink()
            // Remembered so the same lambda instance is passed on every recomposition.
            val noOverlay: (PeldetiaLifePose) -> PeldetiaOverlay? = remember { { _: PeldetiaLifePose -> null } }
            PeldetiaAliveImage(
                rig = PeldetiaRig.sittingLarge,
                life = rememberPeldetiaLife(PeldetiaAction.Idle),
                // Only the bundled sitting illustration has a blink overlay.
                overlay = if (imageRes == R.drawable.peldetia_sitting) sittingBlink else noOverlay,
                alignment = Alignment.BottomEnd,
                frame = remember(bitmap) { { _: PeldetiaLifePose -> bitmap } },
                modifier = avatarModifier,
            )
        } else {
            // Static fallback using the same bounds and alignment as the animated avatar.
            Image(
                painter = painterResource(imageRes),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                alignment = Alignment.BottomEnd,
                modifier = avatarModifier,
            )
        }
        // A 28dp fade from transparent to the shell color blends the bottom of the header into the
        // card background below it.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(28.dp)
                .background(Brush.verticalGradient(listOf(PeldetiaTheme.colors.shell.copy(alpha = 0f), PeldetiaTheme.colors.shell))),
        )
        // The text column is limited to 56% of the width, keeping it over the denser left side of
        // the scrim and away from the avatar.
        Column(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 22.dp, top = 20.dp, end = 8.dp, bottom = 24.dp)
                    .fillMaxWidth(0.56f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label.uppercase(), color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.chatStatus.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp))
            // Marked as a heading so accessibility services announce the title as one.
            Text(
                title,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.settingsRow.copy(fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            )
            // Short berry-colored rule under the title; purely decorative.
            Box(Modifier.padding(top = 12.dp).size(width = 28.dp, height = 2.dp).clip(CircleShape).background(PeldetiaTheme.colors.berry))
        }
    }
}

/** A quiet text action under a dialog's primary button, e.g. "Not now". */
class PeldetiaDialogLink(val label: String, val onClick: () -> Unit)

/** The dialog's message, in body type below the room header. */
@Composable
fun PeldetiaDialogParagraph(text: String) {
    Text(
        text = text,
        color = PeldetiaTheme.colors.cocoaInk,
        style = PeldetiaTypography.body,
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
    )
}

/** The dialog's primary action: a full-width berry pill; [tall] makes it a larger tap target. */
@Composable
fun PeldetiaRedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, tall: Boolean = false) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (tall) 56.dp else 48.dp)
            .clip(PeldetiaShapes.pill)
            .background(PeldetiaTheme.colors.berry)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = PeldetiaTheme.colors.onBerry, style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
    }
}

/** The action row: the primary button, then each link as a centred taupe text button. */
@Composable
fun PeldetiaRedDialogActions(primaryLabel: String, onPrimary: () -> Unit, links: List<PeldetiaDialogLink>) {
    Column(Modifier.padding(horizontal = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(6.dp))
        PeldetiaRedButton(text = primaryLabel, onClick = onPrimary)
        for (link in links) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = PeldetiaSpacing.minTouchTarget)
                    .clip(PeldetiaShapes.pill)
                    .clickable(role = Role.Button, onClick = link.onClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(link.label, color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.label)
            }
        }
    }
}
