/*
 * Wraps the forgot-password request as a no-argument callback for a button.
 */
package com.peldetia.feature.onboarding

import androidx.compose.runtime.MutableState

import com.peldetia.core.backend.auth.AuthRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Each call of the returned lambda runs forgotPassword with the captured state holders and
 * repository; nothing runs when the lambda is created.
 */
internal fun forgotPasswordAction(
    scope: CoroutineScope,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    passwordError: MutableState<String?>,
    formError: MutableState<String?>,
    sendingReset: MutableState<Boolean>,
    authRepository: AuthRepository,
    resetSentTo: MutableState<String?>,
): () -> Unit = {
    forgotPassword(scope, email, emailError, passwordError, formError, sendingReset, authRepository, resetSentTo)
}
