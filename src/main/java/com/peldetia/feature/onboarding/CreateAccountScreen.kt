/*
 * The account step: one form that signs up or logs in with an e-mail and a password through the
 * AuthRepository, switching between the two modes in place. Empty fields get their own error
 * under the field; a failed call shows the repository's message under the form. Log-in mode also
 * offers a password reset link, and Google sign-in shows when it is available.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import com.peldetia.designsystem.components.PeldetiaSecondaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shortest password a sign-up accepts; the hint under the field names the same rule. */
internal const val MIN_PASSWORD_LENGTH = 8

/**
 * Every field, error and in-flight flag is held here, and the helpers below read and write those
 * holders directly. onSubmit is only called after a successful auth call, with the mode in force
 * at that moment.
 */
@Composable
fun CreateAccountScreen(
    repository: AuthRepository,
    onSubmit: (signUp: Boolean) -> Unit,
    onBack: () -> Unit,
    onGoogleSignIn: suspend () -> AuthResult,
    googleSignInAvailable: Boolean,
    initialMode: AccountMode,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onSafetyAndCrisisSupport: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen mode across activity recreation, so initialMode only
    // matters the first time the screen is shown.
    var mode by rememberSaveable { mutableStateOf(initialMode) }
    val signUp = mode == AccountMode.SIGN_UP
    // The e-mail survives activity recreation through rememberSaveable. The password and every
    // message use plain remember, so they start empty again after recreation.
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val emailError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val passwordVisible = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val sendingReset = remember { mutableStateOf(false) }
    val resetSentTo = remember { mutableStateOf<String?>(null) }
    // The hero content is rebuilt only when signUp flips, not on every keystroke.
    val hero = remember(signUp) { CreateAccountHeroContent(signUp) }

    OnboardingPage(onBack = onBack) {
        Spacer(Modifier.height(PeldetiaSpacing.md))
        with(hero) { invoke() }
        Spacer(Modifier.height(PeldetiaSpacing.lg))

        SignUpFields(signUp, email, emailError, formError, password, passwordError, passwordVisible)
        // A form error set by submit, the Google button or the reset link animates in here, under
        // the fields.
        AnimatedVisibility(formError.value != null) { FormErrorText(formError) }

        // The reset link and the "sent" note appear only in log-in mode.
        if (!signUp) {
            OnboardingTextLink(
                text = if (sendingReset.value) "Sending reset link…" else "Forgot password?",
                onClick = forgotPasswordAction(
                    scope, email, emailError, passwordError, formError, sendingReset, repository, resetSentTo,
                ),
                modifier = Modifier.align(Alignment.End),
            )
            resetSentTo.value?.let { sentTo ->
                Text(
                    text = "We sent a link to reset your password to $sentTo.",
                    style = PeldetiaTypography.label,
                    color = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }

        Spacer(Modifier.height(PeldetiaSpacing.lg))
        // While a submit call runs, both this button and the Google button are disabled, so the
        // request cannot be sent twice.
        PeldetiaPrimaryButton(
            text = if (signUp) "Create account" else "Log in",
            onClick = {
                submit(scope, signUp, email, password, emailError, passwordError, formError, submitting, repository, onSubmit)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting.value,
        )

        // The Google path clears the form error first but never sets submitting, so the primary
        // button stays enabled while Google sign-in runs.
        if (googleSignInAvailable) {
            OrRule()
            PeldetiaSecondaryButton(
                text = "Continue with Google",
                onClick = {
                    formError.value = null
                    scope.launch {
                        when (val result = onGoogleSignIn()) {
                            AuthResult.Success -> onSubmit(signUp)
                            is AuthResult.Failure -> formError.value = result.message
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value,
            )
        }

        // Switching mode keeps the typed e-mail but drops every message of the other mode.
        OnboardingTextLink(
            text = if (signUp) "Already have an account? Log in" else "New here? Create an account",
            onClick = {
                mode = if (signUp) AccountMode.LOG_IN else AccountMode.SIGN_UP
                emailError.value = null
                passwordError.value = null
                formError.value = null
                resetSentTo.value = null
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // The legal consent line shows only in sign-up mode.
        if (signUp) LegalConsentLine(onOpenTerms = onTerms, onOpenPrivacy = onPrivacy)
        OnboardingTextLink(
            text = "Need help now? Safety and crisis support",
            onClick = onSafetyAndCrisisSupport,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(PeldetiaSpacing.lg))
    }
}

/**
 * Checks the fields, then signs up or logs in; success hands over to onSubmit, a failure shows
 * the repository's message under the form.
 */
private fun submit(
    scope: CoroutineScope,
    signUp: Boolean,
    email: MutableState<String>,
    password: MutableState<String>,
    emailError: MutableState<String?>,
    passwordError: MutableState<String?>,
    formError: MutableState<String?>,
    submitting: MutableState<Boolean>,
    repository: AuthRepository,
    onSubmit: (signUp: Boolean) -> Unit,
) {
    // Only the e-mail is trimmed. The password is checked and sent exactly as typed.
    val address = email.value.trim()
    emailError.value = if (address.isEmpty()) "Enter your email address" else null
    // The length rule applies only to sign-up. A 7-character password gets "Use at least 8
    // characters" when signing up but passes this check when logging in.
    passwordError.value = when {
        password.value.isEmpty() -> "Enter your password"
        signUp && password.value.length < MIN_PASSWORD_LENGTH -> "Use at least $MIN_PASSWORD_LENGTH characters"
        else -> null
    }
    // Both field errors are set before this return, so an empty e-mail and a short password show
    // together.
    if (emailError.value != null || passwordError.value != null) return
    formError.value = null
    submitting.value = true
    scope.launch {
        val result = if (signUp) repository.signUp(address, password.value) else repository.logIn(address, password.value)
        // submitting is cleared before the result is handled, so the buttons are enabled again
        // after a success as well as after a failure.
        submitting.value = false
        when (result) {
            AuthResult.Success -> onSubmit(signUp)
            is AuthResult.Failure -> formError.value = result.message
        }
    }
}

/**
 * Sends a password reset link to the typed address; an empty address gets the e-mail field's
 * error instead. The password error has nothing to do with a reset, so it is cleared.
 */
internal fun forgotPassword(
    scope: CoroutineScope,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    passwordError: MutableState<String?>,
    formError: MutableState<String?>,
    sendingReset: MutableState<Boolean>,
    authRepository: AuthRepository,
    resetSentTo: MutableState<String?>,
) {
    val address = email.value.trim()
    // The password and form messages are cleared before the empty check, so a stale message from a
    // log-in attempt disappears even when the reset does not go ahead.
    passwordError.value = null
    formError.value = null
    if (address.isEmpty()) {
        emailError.value = "Enter your email address"
        return
    }
    sendingReset.value = true
    scope.launch {
        // onSuccess and onFailure are used as on a Kotlin Result. When the failure has no message,
        // the fixed retry text is shown instead.
        authRepository.sendPasswordReset(address)
            .onSuccess { resetSentTo.value = address }
            .onFailure { formError.value = it.message ?: "Couldn't send the reset link. Try again." }
        // This runs after either branch, so the link goes back to "Forgot password?" whether or
        // not the reset was sent.
        sendingReset.value = false
    }
}
