/*
 * Renders a full-width pill-shaped button whose pressed state shrinks it slightly and darkens its
 * fill, and whose disabled state washes the fill toward shell. One interaction source is handed to
 * selectable, which records presses, and is also read back through collectIsPressedAsState. That
 * pressed flag drives both the scale animation and the colour animation. The system reduce-motion
 * setting suppresses only the shrink, not the colour change. The content is the label followed by
 * an optional trailing icon.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaButtonElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/** The primary (berry, pill) call-to-action button. */
@Composable
public fun PeldetiaPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // remember keeps one source across recompositions so selectable and the pressed-state reader
    // watch the same presses; a fresh instance each time would drop the pressed flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // With reduce motion on, the scale target stays 1f, so the button never shrinks, while the
    // colour still animates.
    val reduceMotion = rememberIsReduceMotionEnabled()
    // A press animates the scale from 1f to 0.97f over 100 ms, and release animates it back the
    // same way.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && !reduceMotion) PRESSED_SCALE else 1f,
        animationSpec = tween(
            durationMillis = 100,
            easing = PeldetiaMotion.easingStandard,
        ),
        label = "primaryButtonScale",
    )
    // The branches are checked in order, so a disabled button never shows the pressed colour even
    // if a press is reported.
    val container by animateColorAsState(
        targetValue = when {
            // The 0.45f fraction gives a fill of 55% berry and 45% shell.
            !enabled -> lerp(PeldetiaTheme.colors.berry, PeldetiaTheme.colors.shell, 0.45f)
            // The 0.3f fraction mixes 30% cocoaInk into berry, giving a darker fill while held.
            isPressed -> lerp(PeldetiaTheme.colors.berry, PeldetiaTheme.colors.cocoaInk, 0.3f)
            else -> PeldetiaTheme.colors.berry
        },
        animationSpec = tween(
            durationMillis = 100,
            easing = PeldetiaMotion.easingStandard,
        ),
        label = "primaryButtonContainer",
    )
    // graphicsLayer comes before elevation, clip and background, so the scale shrinks the shadow
    // and the pill together; clip comes before background so the fill follows the Pill shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(PeldetiaShapes.primaryButtonHeight)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .peldetiaButtonElevation(
                elevation = 6.dp,
            )
            .clip(PeldetiaShapes.pill)
            .background(container)
            .selectable(
                selected = false,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // selectable passes selected = false and indication = null, so there is no ripple; the
        // only press feedback is the scale and colour change, with Role.Button announced to
        // accessibility services.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                color = PeldetiaTheme.colors.onBerry,
                style = PeldetiaTypography.label.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                ),
            )
            // The icon has a null contentDescription, so accessibility services read only the
            // text.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = PeldetiaTheme.colors.onBerry,
                    modifier = Modifier.padding(start = 8.dp).size(18.dp),
                )
            }
        }
    }
}

/** Scale applied while the button is pressed. */
private const val PRESSED_SCALE = 0.97f
