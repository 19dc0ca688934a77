/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served
 * here. One in-memory account list per FirebaseApp: e-mail/password accounts (salted password
 * hashes), the e-mail verification flag, ID tokens, sign-in with a Google ID token (its JWT payload
 * names the Google account; the signature is not checked), password-reset and verification mails
 * kept in an outbox whose codes applyActionCode accepts, sign-out, and account deletion that
 * wants a sign-in from the last five minutes. Only the members the app calls are here. Every call
 * answers with an already finished Task.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.IdentityHashMap
import org.json.JSONObject

class FirebaseAuth private constructor(val app: FirebaseApp) {

    internal class Account(
        val uid: String,
        var email: String?,
        var passwordHash: String?,
        var salt: String,
        var emailVerified: Boolean,
        var googleId: String? = null,
    ) {
        var signedInAt = 0L
        val tokens = mutableSetOf<String>()
    }

    /** A mail the service would have sent: the verification link or the password-reset link. */
    data class SentEmail(val to: String, val kind: String, val code: String)

    private val accounts = mutableMapOf<String, Account>()
    private val pendingCodes = mutableMapOf<String, SentEmail>()
    val outbox = mutableListOf<SentEmail>()

    var currentUser: FirebaseUser? = null
        private set

    // The data stays in this process; there is no emulator to reach.
    fun useEmulator(host: String, port: Int) = Unit

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = answer {
        val address = checkedEmail(email)
        if (password.length < 6) throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        if (find(address) != null) throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        val salt = newCode()
        val account = Account(newCode().take(28), address, hash(salt, password), salt, emailVerified = false)
        accounts[account.uid] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = answer {
        val account = find(checkedEmail(email))
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.passwordHash == null || account.passwordHash != hash(account.salt, password)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        signIn(account)
    }

    /** A Google account is found by its subject id, else joined to the account with its e-mail. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = answer {
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken.split('.')[1])))
        }.getOrNull()
        val googleId = claims?.optString("sub").orEmpty()
        if (googleId.isBlank()) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.")
        val email = claims?.optString("email")?.takeIf { it.isNotBlank() }?.lowercase()
        val account = accounts.values.firstOrNull { it.googleId == googleId }
            ?: email?.let { find(it) }
            ?: Account(newCode().take(28), email, null, newCode(), emailVerified = false).also { accounts[it.uid] = it }
        account.googleId = googleId
        if (claims?.optBoolean("email_verified") == true) account.emailVerified = true
        signIn(account)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = answer {
        val account = find(checkedEmail(email))
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        mail(account, "PASSWORD_RESET")
        null
    }

    /** What opening a mailed link does: a verification code marks the e-mail verified. */
    fun applyActionCode(code: String): Task<Void> = answer {
        val sent = synchronized(this) { pendingCodes.remove(code) }
            ?: throw FirebaseAuthActionCodeException("ERROR_INVALID_ACTION_CODE", "The action code is invalid.")
        if (sent.kind == "VERIFY_EMAIL") find(sent.to)?.emailVerified = true
        null
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): AuthResult {
        account.signedInAt = System.currentTimeMillis()
        val user = FirebaseUser(this, account)
        currentUser = user
        return AuthResult(user)
    }

    internal fun find(email: String): Account? = accounts.values.firstOrNull { it.email == email }

    private fun checkedEmail(email: String): String {
        val address = email.trim().lowercase()
        if (!EMAIL.matches(address)) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        return address
    }

    internal fun mail(account: Account, kind: String) {
        val sent = SentEmail(account.email ?: return, kind, newCode())
        synchronized(this) {
            pendingCodes[sent.code] = sent
            outbox += sent
        }
    }

    /**
     * The ID token is a random string with a fixed prefix, not a signed JWT as Firebase issues, so
     * code that decodes or verifies a token fails on it.
     */
    internal fun newToken(account: Account): String = ("stand-in." + newCode()).also { account.tokens += it }

    internal fun account(uid: String): Account? = accounts[uid]

    internal fun remove(account: Account) {
        if (System.currentTimeMillis() - account.signedInAt > RECENT_LOGIN_MILLIS) {
            throw FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication.")
        }
        accounts.remove(account.uid)
        if (currentUser?.uid == account.uid) currentUser = null
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth =
            synchronized(instances) { instances.getOrPut(app) { FirebaseAuth(app) } }

        internal fun newCode(): String =
            ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        internal fun hash(salt: String, password: String): String =
            MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray())
                .joinToString("") { "%02x".format(it) }

        internal fun <T> answer(block: () -> T?): Task<T> =
            try {
                Tasks.forResult(block())
            } catch (e: Exception) {
                Tasks.forException(e)
            }
    }
}

/** The signed-in account as last read; reload reads it again. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    private val account: FirebaseAuth.Account,
) {
    val uid: String get() = account.uid
    val email: String? get() = account.email

    var isEmailVerified: Boolean = account.emailVerified
        private set

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = FirebaseAuth.answer {
        if (auth.account(uid) == null) throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account has been deleted.")
        GetTokenResult(if (forceRefresh || account.tokens.isEmpty()) auth.newToken(account) else account.tokens.last())
    }

    fun sendEmailVerification(): Task<Void> = FirebaseAuth.answer {
        auth.mail(account, "VERIFY_EMAIL")
        null
    }

    fun reload(): Task<Void> = FirebaseAuth.answer {
        if (auth.account(uid) == null) throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account has been deleted.")
        isEmailVerified = account.emailVerified
        null
    }

    fun delete(): Task<Void> = FirebaseAuth.answer {
        auth.remove(account)
        null
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    /**
     * The access token is dropped. Firebase accepts a Google credential built from either token,
     * but here one without an ID token fails sign-in as malformed.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthActionCodeException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
