/*
 * Polls the verification check repeatedly, passing the caller's checking and verified state
 * holders to each check so it can update them.
 */
package com.peldetia.feature.onboarding

import androidx.compose.runtime.MutableState
import com.peldetia.core.backend.auth.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Re-checks the e-mail verification status every four seconds until the coroutine is cancelled. */
suspend fun pollVerification(
    authRepository: AuthRepository,
    checking: MutableState<Boolean>,
    verified: MutableState<Boolean>,
    onVerified: () -> Unit,
) {
    while (true) {
        // The check runs before the delay, so the first one happens immediately rather than after
        // four seconds.
        check(authRepository, checking, verified, onVerified)
        delay(4_000)
    }
}

/**
 * One verification check. Returns at once while another check is running or once success has been
 * seen; on the first confirmed check sets [verified] and then calls [onVerified], so it runs once.
 */
suspend fun check(
    authRepository: AuthRepository,
    checking: MutableState<Boolean>,
    verified: MutableState<Boolean>,
    onVerified: () -> Unit,
) {
    if (checking.value || verified.value) return
    checking.value = true
    val confirmed =
        try {
            authRepository.refreshEmailVerified()
        } finally {
            checking.value = false
        }
    withContext(Dispatchers.Main.immediate) {
        if (confirmed) {
            verified.value = true
            onVerified()
        }
    }
}
