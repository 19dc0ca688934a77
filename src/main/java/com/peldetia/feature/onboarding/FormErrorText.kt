/*
 * Shows the form-wide error message as a label in the failure colour, padded to line up under the
 * fields.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

@Composable
internal fun AnimatedVisibilityScope.FormErrorText(formError: MutableState<String?>) {
    // A null formError is drawn as empty text, so the Text can still render inside the animated
    // scope after the error has been cleared.
    Text(
        text = formError.value ?: "",
        style = PeldetiaTypography.label,
        color = PeldetiaTheme.colors.colorStatusFailed,
        modifier = Modifier.padding(start = 6.dp, top = PeldetiaSpacing.sm),
    )
}
