/*
 * AuthRepository on Firebase Authentication. Sign-up, log-in and Google sign-in await their task
 * and turn any failure into AuthResult.Failure with a message for the form; the getters read the
 * signed-in user Firebase keeps on the phone.
 */
package com.peldetia.core.backend.auth

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Each call goes straight to the FirebaseAuth instance passed in and caches nothing here, so the
 * getters reflect whatever user Firebase holds at that moment.
 */
class FirebaseAuthRepository(
    private val auth: FirebaseAuth,
) : AuthRepository {

    override fun currentUserId(): String? = auth.currentUser?.uid

    override fun currentUserEmail(): String? = auth.currentUser?.email

    override fun currentUserEmailVerified(): Boolean = auth.currentUser?.isEmailVerified == true

    /**
     * Passing false lets Firebase hand back its cached token while it is still valid; a failed
     * refresh, a network error or no signed-in user all come back as null rather than as an
     * exception.
     */
    override suspend fun currentIdToken(): String? =
        runCatching { auth.currentUser?.getIdToken(false)?.await()?.token }.getOrNull()

    /**
     * Only the e-mail is trimmed; the password goes through exactly as typed, spaces included.
     */
    override suspend fun signUp(email: String, password: String): AuthResult =
        attempt { auth.createUserWithEmailAndPassword(email.trim(), password).await() }

    override suspend fun logIn(email: String, password: String): AuthResult =
        attempt { auth.signInWithEmailAndPassword(email.trim(), password).await() }

    override suspend fun signInWithGoogle(idToken: String): AuthResult =
        attempt { auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await() }

    /**
     * The trailing Unit turns the task's result into the Result<Unit> the interface promises; any
     * failure is carried inside the Result.
     */
    override suspend fun sendPasswordReset(email: String): Result<Unit> = runCatching {
        auth.sendPasswordResetEmail(email.trim()).await()
        Unit
    }

    override suspend fun sendEmailVerification(): Result<Unit> = runCatching {
        // With nobody signed in, checkNotNull throws, and the Result carries "Not signed in.".
        checkNotNull(auth.currentUser) { "Not signed in." }.sendEmailVerification().await()
        Unit
    }

    override suspend fun refreshEmailVerified(): Boolean {
        val user = auth.currentUser ?: return false
        // A failed reload is ignored, so the answer falls back to the flag the phone already had.
        runCatching { user.reload().await() }
        return user.isEmailVerified
    }

    override fun logOut() = auth.signOut()

    private suspend fun attempt(call: suspend () -> Unit): AuthResult =
        try {
            call()
            AuthResult.Success
        } catch (e: Exception) {
            AuthResult.Failure(messageFor(e))
        }

    /**
     * FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException, so the
     * weak-password branch has to stay above it; anything unmatched, network errors included, gets
     * the connection message.
     */
    private fun messageFor(e: Exception): String = when (e) {
        is FirebaseAuthUserCollisionException -> "There's already an account with that email. Log in instead."
        is FirebaseAuthWeakPasswordException -> "Choose a longer password."
        is FirebaseAuthInvalidUserException -> "There's no account with that email yet."
        is FirebaseAuthInvalidCredentialsException -> "That email or password isn't right."
        else -> "Can't reach Peldetia right now. Check your connection and try again."
    }
}
