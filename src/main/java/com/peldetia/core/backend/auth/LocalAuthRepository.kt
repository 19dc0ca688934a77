/*
 * AuthRepository kept on the phone, used when the Firebase backend is Unavailable. Accounts live in
 * their own SharedPreferences file: per e-mail an id, a random salt and a PBKDF2 hash of the
 * password, so a log-in checks the password without storing it. With no server there is no mail
 * to send and no token to hand out, so a local account counts as verified, and the calls that need
 * the servers (password reset, verification mail, Google sign-in) say so.
 */
package com.peldetia.core.backend.auth

import android.content.Context
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LocalAuthRepository(context: Context) : AuthRepository {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun currentUserId(): String? = prefs.getString(KEY_CURRENT, null)?.let { prefs.getString("$it$ID", null) }

    override fun currentUserEmail(): String? = prefs.getString(KEY_CURRENT, null)

    override fun currentUserEmailVerified(): Boolean = currentUserId() != null

    override suspend fun currentIdToken(): String? = null

    override suspend fun signUp(email: String, password: String): AuthResult {
        val address = email.trim().lowercase()
        if (!EMAIL.matches(address)) return AuthResult.Failure("Enter a valid email address.")
        if (password.length < 8) return AuthResult.Failure("Choose a password of at least 8 characters.")
        if (prefs.contains("$address$ID")) return AuthResult.Failure("There's already an account with that email. Log in instead.")
        val salt = ByteArray(16).also(random::nextBytes).toHex()
        prefs.edit()
            .putString("$address$ID", UUID.randomUUID().toString())
            .putString("$address$SALT", salt)
            .putString("$address$HASH", hash(password, salt))
            .putString(KEY_CURRENT, address)
            .apply()
        return AuthResult.Success
    }

    override suspend fun logIn(email: String, password: String): AuthResult {
        val address = email.trim().lowercase()
        val salt = prefs.getString("$address$SALT", null)
            ?: return AuthResult.Failure("There's no account with that email on this phone.")
        if (hash(password, salt) != prefs.getString("$address$HASH", null)) {
            return AuthResult.Failure("That email or password isn't right.")
        }
        prefs.edit().putString(KEY_CURRENT, address).apply()
        return AuthResult.Success
    }

    override suspend fun signInWithGoogle(idToken: String): AuthResult =
        AuthResult.Failure("Google sign-in needs Peldetia's servers. Use your email and password for now.")

    override suspend fun sendPasswordReset(email: String): Result<Unit> =
        Result.failure(IllegalStateException("Password reset needs Peldetia's servers, which this phone can't reach."))

    override suspend fun sendEmailVerification(): Result<Unit> =
        Result.failure(IllegalStateException("Accounts on this phone need no email check."))

    override suspend fun refreshEmailVerified(): Boolean = currentUserEmailVerified()

    override fun logOut() {
        prefs.edit().remove(KEY_CURRENT).apply()
    }

    private fun hash(password: String, salt: String): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), 10_000, 256))
            .encoded
            .toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private companion object {
        const val PREFS = "peldetia_local_accounts"
        const val KEY_CURRENT = "current_email"
        const val ID = "#id"
        const val SALT = "#salt"
        const val HASH = "#hash"
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val random = SecureRandom()
    }
}
