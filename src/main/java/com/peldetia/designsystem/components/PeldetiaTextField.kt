/*
 * Renders a themed text input as a column: a bordered row holding an overlaid placeholder, the
 * editable field and an optional trailing icon, then an animated error line beneath. Focus flows
 * from one shared interaction source into the border colour, whose target is picked by error
 * first, then focus, then rest. The caller owns the text, since value and onValueChange pass
 * straight through, so the field shows only what the caller feeds back. A non-null error message
 * drives the border colour, the semantics error and the visible label together.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

private val BORDER_WIDTH   = 1.5.dp           // rest + focused border width
/**
 * Applied through heightIn as a floor only, so multi-line content taller than this still grows the
 * row.
 */
private val FIELD_MIN_HEIGHT = 56.dp          // minimum field height
/**
 * Used for minLines only when singleLine is false; single-line fields always pass 1.
 */
private const val MULTILINE_MIN_LINES = 3

/**
 * Text input built directly on [BasicTextField].
 *
 * Behaviour:
 *  - Background: PeldetiaColors.Surface. Border: 1.5dp, Blush DEEP rest → Rose DEEP
 *    focused, animated over 400ms ease-gentle.
 *  - Placeholder: PeldetiaColors.InkSoft, shown only while the value is empty.
 *  - Single-line: at least 56dp high, text centred vertically. Multi-line (3+
 *    rows): content anchored to the top edge, growing downward.
 *  - Error state: failed-red label text below the field; the field's semantics
 *    also report the error message.
 *  - [keyboardOptions] / [visualTransformation] are passed straight through.
 *  - [accessibilityLabel] overrides the semantics label, which otherwise falls
 *    back to [placeholder].
 */
@Composable
fun PeldetiaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    errorMessage: String? = null,
    singleLine: Boolean = true,
    accessibilityLabel: String? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: String? = null,
    enabled: Boolean = true,
) {
    val colors         = PeldetiaTheme.colors
    // Any non-null message counts, including an empty string: the border still turns red and the
    // label slot expands with no visible text.
    val isError        = errorMessage != null
    // Remembered so the same source survives recomposition; it is handed to BasicTextField below,
    // so the focus events the field emits are the ones collected here.
    val interaction    = remember { MutableInteractionSource() }
    // A focus change updates this state and recomposes, which picks a new border target and
    // restarts the colour animation.
    val isFocused      by interaction.collectIsFocusedAsState()

    // Border animates 400ms ease-gentle between Blush DEEP and Rose DEEP;
    // error overrides focus and colours the border Semantic failed Red.
    val borderTarget = when {
        // Checked before focus, so a focused field with an error keeps the failed colour rather
        // than Rose DEEP.
        isError -> colors.colorStatusFailed
        isFocused -> colors.roseDeep
        else -> colors.blushDeep
    }
    // When the target changes mid-animation, the animation continues from the colour currently
    // shown, so quick focus toggles blend rather than jump.
    val borderColor by animateColorAsState(
        targetValue = borderTarget,
        animationSpec = tween(
            durationMillis = 400,
            easing = PeldetiaMotion.easingGentle,
        ),
        label = "fieldBorder",
    )

    // The caller's modifier lands on the outer column, so its sizing and padding cover both the
    // field and the error line.
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        // Single-line centres its content; multi-line grows downward from the
        // top edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = FIELD_MIN_HEIGHT)
                .clip(PeldetiaShapes.field)
                .background(colors.surface)
                .border(BORDER_WIDTH, borderColor, PeldetiaShapes.field)
                .padding(horizontal = PeldetiaSpacing.md,
                         vertical = if (singleLine) 0.dp else PeldetiaSpacing.md),
            verticalAlignment = if (singleLine) Alignment.CenterVertically
                                else Alignment.Top,
        ) {
            // Placeholder, drawn only while empty, at the same start inset and
            // size as the real text.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Both children share the Box's TopStart alignment and overlap; the text field is
                // drawn after, on top. Because the test reads value, the placeholder vanishes as
                // soon as the caller passes back a non-empty string.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = PeldetiaTypography.body,
                        color = colors.inkSoft,
                    )
                }
                CompositionLocalProvider(LocalTextStyle provides PeldetiaTypography.body) {
                    // Sits inside the weighted Box, so the text area takes whatever width the
                    // trailing icon leaves.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        singleLine = singleLine,
                        enabled = enabled,
                        // Multi-line floors at 3 rows and grows downward as the
                        // user types.
                        minLines = if (singleLine) 1 else MULTILINE_MIN_LINES,
                        keyboardOptions = keyboardOptions,
                        visualTransformation = visualTransformation,
                        interactionSource = interaction,
                        textStyle = PeldetiaTypography.body.copy(color = colors.ink),
                        cursorBrush = SolidColor(colors.roseDeep),
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                // Example: with accessibilityLabel null and placeholder "Email",
                                // screen readers announce "Email"; passing "Work email" replaces
                                // it.
                                contentDescription = accessibilityLabel ?: placeholder
                                // The non-null assertion holds because isError is true only when
                                // errorMessage is non-null; the block re-runs on recomposition
                                // with the current message.
                                if (isError) error(errorMessage!!)
                            },
                    )
                }
            }
            // Placed after the weighted Box, so it sits at the row's end and follows the row's
            // vertical alignment, centred for single-line and top-aligned for multi-line.
            trailingIcon?.invoke()
        }

        // Error message expands/shrinks vertically with a fade, 100ms.
        AnimatedVisibility(
            visible = isError,
            enter = fadeIn(tween(100)) +
                    expandVertically(tween(100)),
            exit = fadeOut(tween(100)) +
                   shrinkVertically(tween(100)),
        ) {
            // Error text is failed Red; screen readers get the error from the
            // field's semantics above.
            Text(
                text = errorMessage ?: "",
                style = PeldetiaTypography.label,
                color = colors.colorStatusFailed,
                modifier = Modifier.padding(
                    start = PeldetiaSpacing.sm,
                    top = PeldetiaSpacing.xs,
                ),
            )
        }
        // Helper text takes the same place in quiet ink, and gives way to an error.
        if (!isError && supportingText != null) {
            Text(
                text = supportingText,
                style = PeldetiaTypography.label,
                color = colors.inkSoft,
                modifier = Modifier.padding(start = PeldetiaSpacing.sm, top = PeldetiaSpacing.xs),
            )
        }
    }
}
