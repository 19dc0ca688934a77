/*
 * Shows a round toggle button whose open flag drives its colours, icon and label, and a transition
 * state that keeps the popover composed while its enter or exit animation runs. Each row sets the
 * flag to false before calling its callback. A dismiss request such as a tap outside or a back
 * press also clears the flag, so every way of closing goes through the same exit animation.
 * ChatMenuRow builds each action row, and MenuNotch draws the pointer that joins the card to the
 * button.
 */
package com.peldetia.feature.companion

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation

// Chat header overflow menu: a round button that opens a popover with the
// secondary chat actions ("Talk to Peldetia", "Recent chats").

internal val MENU_BUTTON = 44.dp

/**
 * Overflow button in the chat header that opens a popover with secondary chat actions.
 */
@Composable
fun ChatMenu(
    onStartVoice: () -> Unit,
    onOpenHistory: (() -> Unit)?,
) {
    // This flag is the single source of truth: the button toggles it, the popup's dismiss request
    // clears it, and each row click clears it.
    var open by remember { mutableStateOf(false) }
    // Keeps the popup composed until the exit animation has finished.
    val shown = remember { MutableTransitionState(false) }
    // This runs on every recomposition so the transition always targets the flag; currentState
    // lags behind until the animation settles.
    shown.targetState = open

    // Animates between berry and shell whenever the flag flips, so the button fills in while the
    // menu is open.
    val buttonColor by animateColorAsState(
        targetValue = if (open) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shell,
        label = "chatMenuButton",
    )
    Box(modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(MENU_BUTTON)
                .clip(CircleShape)
                .background(buttonColor)
                .border(1.dp, if (open) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shellEdge, CircleShape)
                .clickable(role = Role.Button) { open = !open }
                .semantics { contentDescription = if (open) "Close menu" else "More options" },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the parent box's semantics already reads "Close
            // menu" or "More options".
            Icon(
                imageVector = if (open) PeldetiaIcons.Close else PeldetiaIcons.MoreOptions,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (open) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.berry,
            )
        }

        // For example, on close the target becomes false while currentState stays true for the
        // 110ms exit, so the Popup stays until the fade ends. On open, a true target composes it
        // at once.
        if (shown.currentState || shown.targetState) {
            // Popup offsets are in pixels, so the 44 + 6 = 50dp gap is converted here; at density
            // 2 that is 100px.
            val density = LocalDensity.current
            // Opens just below the button, aligned to its end edge.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, with(density) { (MENU_BUTTON + 6.dp).roundToPx() }),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // TransformOrigin(1f, 0f) is the top-right corner, matching the TopEnd alignment,
                // so the card grows from and shrinks toward the button. Enter fades over 140ms and
                // scales from 0.85 over 180ms; exit does both in 110ms.
                AnimatedVisibility(
                    visibleState = shown,
                    enter = fadeIn(tween(140)) + scaleIn(
                        tween(180),
                        initialScale = 0.85f,
                        transformOrigin = TransformOrigin(1f, 0f),
                    ),
                    exit = fadeOut(tween(110)) + scaleOut(
                        tween(110),
                        targetScale = 0.9f,
                        transformOrigin = TransformOrigin(1f, 0f),
                    ),
                ) {
                    Column(modifier = Modifier, horizontalAlignment = Alignment.End) {
                        // End padding of 44/2 − 9 = 13dp plus half the 18dp notch width places the
                        // tip 22dp, half the button width, in from the column's end edge.
                        MenuNotch(Modifier.padding(end = MENU_BUTTON / 2 - 9.dp))
                        Column(
                            // Negative one-dp offset tucks the card under the notch
                            // so no seam shows between them.
                            modifier = Modifier
                                .offset(y = (-1).dp)
                                .width(264.dp)
                                .peldetiaElevation(10.dp, RoundedCornerShape(24.dp))
                                .clip(RoundedCornerShape(24.dp))
                                .background(PeldetiaTheme.colors.shell)
                                .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(24.dp))
                                .padding(vertical = 4.dp),
                        ) {
                            // Closing before the callback means the menu starts its exit even if
                            // the callback opens another screen.
                            ChatMenuRow(
                                icon = PeldetiaIcons.Mic,
                                title = "Talk to Peldetia",
                                subtitle = "Voice conversation",
                                onClick = {
                                    open = false
                                    onStartVoice()
                                },
                            )
                            // Without a history callback the card holds only the voice row, with
                            // no divider.
                            if (onOpenHistory != null) {
                                Box(
                                    Modifier
                                        .padding(horizontal = 18.dp)
                                        .fillMaxWidth()
                                        .height(1.dp)
                                        .background(PeldetiaTheme.colors.shellEdge),
                                )
                                // This row follows the same close-then-callback order as the voice
                                // row.
                                ChatMenuRow(
                                    icon = PeldetiaIcons.ConversationHistory,
                                    title = "Recent chats",
                                    subtitle = "Your past chats with me",
                                    onClick = {
                                        open = false
                                        onOpenHistory()
                                    },
                                )
                            }
                        }
                    } // card column (notch + card)
                }
            }
        }
    }
}

/** One popover row: a quiet glyph tile, a two-line stack, and a trailing chevron. */
@Composable
private fun ChatMenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color = PeldetiaTheme.colors.berry,
    onClick: () -> Unit,
) {
    // mergeDescendants lets accessibility services read title and subtitle together as one button,
    // since the glyphs carry no descriptions. The 64dp minimum keeps rows even when the subtitle
    // is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(PeldetiaTheme.colors.blush),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph takes the row colour, berry by default, over a blush circular tile.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        }
        // weight(1f) gives the text stack all remaining width, which pushes the chevron to the
        // row's end.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = title,
                style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                color = if (color == PeldetiaTheme.colors.berry) PeldetiaTheme.colors.cocoaInk else color,
            )
            Text(
                text = subtitle,
                style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp, lineHeight = 16.sp),
                color = PeldetiaTheme.colors.taupe,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Icon(
            PeldetiaIcons.ChevronForward, contentDescription = null,
            modifier = Modifier.padding(start = 8.dp).size(14.dp), tint = PeldetiaTheme.colors.taupe,
        )
    }
}

/** Small speech notch pointing up at the menu button. */
@Composable
internal fun MenuNotch(modifier: Modifier = Modifier) {
    val fill = PeldetiaTheme.colors.shell
    val stroke = PeldetiaTheme.colors.shellEdge
    // The colours are read outside the Canvas because the draw lambda is not a composable scope.
    Canvas(modifier = modifier.size(18.dp, 9.dp)) {
        // The path goes from bottom-left up to the top centre and down to bottom-right. It is
        // never closed, so the stroke outlines only the two sloped sides while the fill closes it
        // implicitly.
        val path = Path().apply {
            moveTo(0f, size.height)
            lineTo(size.width / 2f, 0f)
            lineTo(size.width, size.height)
        }
        drawPath(path, fill)
        // The stroke width is converted to pixels so the outline matches the card's 1dp border.
        drawPath(path, stroke, style = Stroke(width = 1.dp.toPx()))
        // Paints over the outline's base so the notch opens into the card.
        val inset = 1.dp.toPx()
        // The 1dp inset at each end leaves the sloped outlines' feet visible. The 2dp width
        // straddles the bottom edge, so half of it falls below the canvas, over the card's top
        // border that the −1dp offset pulls up under the notch.
        drawLine(
            fill,
            Offset(inset, size.height),
            Offset(size.width - inset, size.height),
            strokeWidth = 2.dp.toPx(),
        )
    }
}
