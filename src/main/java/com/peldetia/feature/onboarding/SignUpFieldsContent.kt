/*
 * Renders the email and password inputs of the onboarding form inside a column, plus a
 * password-length hint when signing up. The caller owns every value and error as a MutableState,
 * and this code both reads and writes them. Typing in either field stores the new text, clears
 * that field's own error and always clears the form-wide error, so old messages disappear as soon
 * as the user edits. Masking of the password follows passwordVisible, which the trailing toggle
 * flips. The signUp flag picks the password placeholder and decides whether the hint row is shown.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

@Composable
internal fun ColumnScope.SignUpFields(
    signUp: Boolean,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    formError: MutableState<String?>,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    passwordVisible: MutableState<Boolean>,
) {
    FieldLabel("Email address")
    // The field error is cleared only when one is set, and formError is cleared on every
    // keystroke, so a failed submit's message lasts only until the next edit.
    OnboardingField(
        value = email.value,
        onValueChange = { email.value = it; if (emailError.value != null) emailError.value = null; formError.value = null },
        placeholder = "you@email.com",
        leadingIcon = PeldetiaIcons.email,
        accessibilityLabel = "Email address",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        error = emailError.value,
    )

    Spacer(Modifier.height(PeldetiaSpacing.md))

    FieldLabel("Password")
    // The text is masked with PasswordVisualTransformation unless passwordVisible is true, and
    // PasswordVisibilityToggle receives that same state holder to flip it.
    OnboardingField(
        value = password.value,
        onValueChange = { password.value = it; if (passwordError.value != null) passwordError.value = null; formError.value = null },
        placeholder = if (signUp) "Choose a password" else "Your password",
        leadingIcon = PeldetiaIcons.password,
        accessibilityLabel = "Password",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        error = passwordError.value,
        trailingContent = {
            PasswordVisibilityToggle(passwordVisible)()
        },
    )

    // Password length hint, shown on sign-up while there is no password error
    if (signUp && passwordError.value == null) {
        // The rule is met once String.length reaches 8, so "abc1234" (7) shows the unmet state and
        // "abc12345" (8) shows the met state; the row is hidden whenever passwordError is set.
        val metCriteria = password.value.length >= MIN_PASSWORD_LENGTH
        // clearAndSetSemantics with an empty block removes the whole row from the accessibility
        // tree, so screen readers skip the hint.
        Row(
            modifier = Modifier
                .padding(start = 6.dp, top = 8.dp)
                .clearAndSetSemantics { },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16 dp dot is filled with the confirmed colour once the rule is met, and with
            // blush before that.
            val backgroundColor = if (metCriteria) PeldetiaTheme.colors.colorStatusConfirmed else PeldetiaTheme.colors.blush
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(backgroundColor),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is drawn only when the rule is met; its null description is fine
                // because the row's semantics are cleared.
                if (metCriteria) {
                    Icon(
                        imageVector = PeldetiaIcons.confirmed,
                        contentDescription = null,
                        tint = PeldetiaTheme.colors.onBerry,
                        modifier = Modifier.size(11.dp),
                    )
                }
            }
            // The label colour changes together with the dot, using taupe before the rule is met.
            val textColor = if (metCriteria) PeldetiaTheme.colors.colorStatusConfirmed else PeldetiaTheme.colors.taupe
            Text(
                text = "At least 8 characters",
                style = PeldetiaTypography.chatStatus.copy(fontSize = 12.sp),
                color = textColor,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
