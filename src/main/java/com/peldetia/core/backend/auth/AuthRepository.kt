/*
 * Declares the account calls the app makes: who is signed in, e-mail sign-up, log-in and password
 * reset, Google sign-in, e-mail verification, the ID token for the app's own services, and log-out.
 * The plain getters read the signed-in state held on the phone and never wait on the network.
 */
package com.peldetia.core.backend.auth

/** The signed-in account, e-mail/password and Google sign-in. */
interface AuthRepository {
    /** Null when nobody is signed in. */
    fun currentUserId(): String?
    fun currentUserEmail(): String?

    /** As last known on the phone; refreshEmailVerified asks again. */
    fun currentUserEmailVerified(): Boolean

    /** Null when signed out or when no token can be had. */
    suspend fun currentIdToken(): String?

    /** Creates the account and signs it in. */
    suspend fun signUp(email: String, password: String): AuthResult
    suspend fun logIn(email: String, password: String): AuthResult
    suspend fun signInWithGoogle(idToken: String): AuthResult
    suspend fun sendPasswordReset(email: String): Result<Unit>

    suspend fun sendEmailVerification(): Result<Unit>

    /** Reloads the account and returns whether its e-mail is verified now. */
    suspend fun refreshEmailVerified(): Boolean
    fun logOut()
}
