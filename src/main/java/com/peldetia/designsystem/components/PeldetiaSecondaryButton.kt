/*
 * Draws a full-width outlined pill button that gives its own press feedback instead of a ripple.
 * The same MutableInteractionSource is passed to selectable, and its press state drives both the
 * animated scale and the fill colour. Reduce motion stops only the shrink, so the fill still
 * changes on press. Optional leading content is placed before the label.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * Target scale while pressed, so the button shrinks by 3% over the 100 ms tween.
 */
private const val PRESSED_SCALE = 0.97f

/**
 * Width of the border stroke, which is drawn along the pill outline on top of the fill.
 */
private val BORDER_WIDTH = 1.5.dp

/**
 * Secondary outline pill: 1.5dp `blushDeep` border, `surface` fill, `ink` label.
 * While pressed the fill switches to `blush` and the button scales down, unless
 * reduce motion is enabled.
 *
 * [content] is laid out before the label, separated from it by a small spacer.
 */
@Composable
public fun PeldetiaSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
) {
    // Remembered so the same source lasts across recompositions, since selectable sends its press
    // interactions into it.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val reduceMotion = rememberIsReduceMotionEnabled()

    val scale by animateFloatAsState(
        targetValue = when {
            // Both conditions must be true; releasing the press or turning on reduce motion
            // animates back to 1f.
            isPressed && !reduceMotion -> PRESSED_SCALE
            else -> 1f
        },
        animationSpec = tween(
            durationMillis = 100,
            easing = PeldetiaMotion.easingStandard,
        ),
        label = "secondaryButtonScale",
    )

    // This ignores reduceMotion, so the colour change remains a press cue when scaling is off.
    val fill = if (isPressed) PeldetiaTheme.colors.blush else PeldetiaTheme.colors.surface

    // Modifier order matters. graphicsLayer scales everything that follows it, and clip comes
    // before background so the fill is pill-shaped. indication = null removes the ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(PeldetiaShapes.primaryButtonHeight)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(PeldetiaShapes.pill)
            .background(fill)
            .border(BORDER_WIDTH, PeldetiaTheme.colors.blushDeep, PeldetiaShapes.pill)
            .selectable(
                selected = false,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only when content is present, so a button with just a label has no
        // leading gap.
        if (content != null) {
            content()
            Spacer(Modifier.width(PeldetiaSpacing.sm))
        }
        Text(
            text = text,
            style = PeldetiaTypography.label,
            color = PeldetiaTheme.colors.ink,
        )
    }
}
