/*
 * Draws a pill-shaped Show/Hide text button that flips a password field's visibility. The caller
 * owns the MutableState and passes it in, so this button toggles the same flag the field reads.
 * Reading .value during composition makes the button recompose whenever the flag changes.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

internal class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Modifier order matters here. The minimum height keeps the tap area at touch-target size,
        // clip comes before clickable so the ripple stays inside the pill, and padding follows
        // clickable so the padded area is still tappable.
        Box(
            modifier =
                Modifier
                    .heightIn(min = PeldetiaSpacing.minTouchTarget)
                    .clip(PeldetiaShapes.pill)
                    .clickable { passwordVisible.value = !passwordVisible.value }
                    .padding(horizontal = PeldetiaSpacing.sm)
                    .semantics {
                        // The spoken description names the action a tap will take, so it is the
                        // opposite of the current state: when the password is visible it reads
                        // "Hide password".
                        contentDescription =
                            if (passwordVisible.value) {
                                "Hide password"
                            } else {
                                "Show password"
                            }
                    },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (passwordVisible.value) "Hide" else "Show",
                style = PeldetiaTypography.label,
                color = PeldetiaTheme.colors.berry,
            )
        }
    }
}
