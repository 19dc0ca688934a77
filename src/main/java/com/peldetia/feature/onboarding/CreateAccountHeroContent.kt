/*
 * Renders the three stacked texts that head the account screen, choosing sign-up or log-in wording
 * from the single signUp flag fixed at construction. The invoke operator is an extension on
 * ColumnScope, so it can only be called inside a Column, which stacks the texts top to bottom. All
 * three read one theme color set that is captured once per composition.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/** Hero chrome: sign-up vs log-in headers. */
internal class CreateAccountHeroContent(
    private val signUp: Boolean
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val colors = PeldetiaTheme.colors

        Text(
            text =
                if (signUp) {
                    "CREATE YOUR ACCOUNT"
                } else {
                    "LOG IN"
                },
            style =
                PeldetiaTypography.chatStatus.copy(
                    letterSpacing = 2.sp,
                    fontWeight = FontWeight.Medium,
                    fontSize = 10.sp,
                ),
            color = colors.taupe,
        )

        // Only this middle text is marked as a semantics heading, so screen readers can jump to it
        // as the screen title. Its 8dp top padding separates it from the small label above.
        Text(
            text =
                if (signUp) {
                    "Let's get you\nsettled."
                } else {
                    "Welcome back"
                },
            style =
                PeldetiaTypography.settingsRow.copy(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 29.sp,
                ),
            color = colors.cocoaInk,
            modifier =
                Modifier
                    .padding(top = 8.dp)
                    .semantics { heading() },
        )

        // Uses the same base style as the label but larger and without the added letter spacing,
        // so it reads as body copy under the heading.
        Text(
            text =
                if (signUp) {
                    "Create your Peldetia account to keep your Safety Circle and emergency information close."
                } else {
                    "Log in to pick up where you left off."
                },
            style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = colors.taupe,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
