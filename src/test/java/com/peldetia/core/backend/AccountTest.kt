/*
 * Robolectric tests of sign-up, login, email verification, password reset and Google sign-in
 * through FirebaseAuthRepository, and of the same sign-up and login through LocalAuthRepository on
 * the phone. Each test starts from cleared Firebase instances and a FirebaseAuth taken from a
 * newly initialised app. The Firebase path reads the verification mail from auth.outbox and
 * applies its code as opening the link would.
 */
package com.peldetia.core.backend

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.peldetia.core.backend.auth.AuthResult
import com.peldetia.core.backend.auth.FirebaseAuthRepository
import com.peldetia.core.backend.auth.LocalAuthRepository
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var auth: FirebaseAuth

    @Before fun freshBackend() {
        FirebaseApp.clearInstancesForTest()
        // initializeApp returns null when it finds no options; the !! fails the test at once in
        // that case.
        auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(context)!!)
    }

    @Test fun signUpIsRefusedAWrongPasswordThenVerifiesAndLogsIn() = runBlocking {
        val accounts = FirebaseAuthRepository(auth)
        assertEquals(AuthResult.Success, accounts.signUp("ana@example.com", "correct horse"))
        assertFalse(accounts.currentUserEmailVerified())
        assertTrue(accounts.sendEmailVerification().isSuccess)
        accounts.logOut()
        assertNull(accounts.currentUserId())

        assertTrue(accounts.logIn("ana@example.com", "wrong horse") is AuthResult.Failure)
        // A second sign-up with a taken address fails, whatever the password.
        assertTrue(accounts.signUp("ana@example.com", "another one") is AuthResult.Failure)
        assertEquals(AuthResult.Success, accounts.logIn("ana@example.com", "correct horse"))
        // Still false until the code from the mail is applied.
        assertFalse(accounts.refreshEmailVerified())

        // Opening the mailed link.
        auth.applyActionCode(auth.outbox.single { it.kind == "VERIFY_EMAIL" }.code)
        assertTrue(accounts.refreshEmailVerified())
        assertTrue(accounts.currentUserEmailVerified())
        assertNotNull(accounts.currentIdToken())
        assertTrue(accounts.sendPasswordReset("ana@example.com").isSuccess)
        // A reset mail goes only to a known address.
        assertTrue(accounts.sendPasswordReset("nobody@example.com").isFailure)
    }

    @Test fun googleSignInJoinsTheAccountWithThatEmail() = runBlocking {
        val accounts = FirebaseAuthRepository(auth)
        accounts.signUp("ben@example.com", "password1")
        val uid = accounts.currentUserId()
        accounts.logOut()
        val payload = """{"sub":"google-42","email":"ben@example.com","email_verified":true}"""
        // Only the middle segment, base64url without padding, carries the claims; the outer two
        // are the fixed strings "h" and "s".
        val idToken = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

        assertEquals(AuthResult.Success, accounts.signInWithGoogle(idToken))
        // Google sign-in with the same address lands on the uid made by the password sign-up, and
        // the account counts as verified.
        assertEquals(uid, accounts.currentUserId())
        assertTrue(accounts.currentUserEmailVerified())
        // A string without the three-part shape fails.
        assertTrue(accounts.signInWithGoogle("not-a-token") is AuthResult.Failure)
    }

    @Test fun withoutTheBackendTheSameSignUpWorksOnThePhone() = runBlocking {
        val accounts = LocalAuthRepository(context)
        assertEquals(AuthResult.Success, accounts.signUp("cy@example.com", "long enough"))
        val uid = accounts.currentUserId()
        assertNotNull(uid)
        accounts.logOut()
        assertNull(accounts.currentUserId())

        assertTrue(accounts.logIn("cy@example.com", "not it at all") is AuthResult.Failure)
        assertTrue(accounts.signUp("cy@example.com", "long enough") is AuthResult.Failure)
        // A new repository reads the same accounts back from the phone.
        val again = LocalAuthRepository(context)
        assertEquals(AuthResult.Success, again.logIn("CY@example.com ", "long enough"))
        assertEquals(uid, again.currentUserId())
        // Local accounts count as verified without any mail.
        assertTrue(again.currentUserEmailVerified())
    }
}
