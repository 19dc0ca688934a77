/*
 * Shows the system Google account sheet through Credential Manager, hands the returned Google ID
 * token to AuthRepository, and turns each failure into an AuthResult.Failure message. The try is
 * an expression, so the result is either the repository's AuthResult or the message from the first
 * matching catch. Credential failures are logged under GOOGLE_SIGN_IN_TAG, but a token parsing
 * failure is not.
 */
package com.peldetia.app

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.auth.AuthResult
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

// OAuth web client ID used as the server client ID for Google sign-in.
private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

/**
 * Runs the system "Continue with Google" sheet to get a signed-in Google ID token.
 * Branches on what actually failed:
 *
 * - no server client ID → "isn't set up yet" up front.
 * - user dismissed the sheet / closed it without signing in → a quiet "closed before it
 *   finished" message, nothing alarming.
 * - no Google account added on the device at all → points the user at phone Settings.
 * - any other credential problem → logs the real cause (`GetCredentialException.type` +
 *   `.message`) to logcat under [GOOGLE_SIGN_IN_TAG], then shows the message Google gave us,
 *   falling back to a neutral "please try again" only if there is none.
 */
internal suspend fun signInWithGoogle(
    credentialManager: CredentialManager,
    activity: Activity,
    authRepository: AuthRepository
): AuthResult {
    // A blank or placeholder client ID returns early, before any request is built or any sheet is shown.
    if (GOOGLE_SERVER_CLIENT_ID.isBlank() || GOOGLE_SERVER_CLIENT_ID.startsWith("YOUR_SERVER_CLIENT_ID")) {
        return AuthResult.Failure(
            "Google sign-in isn't set up yet. Use your email and password for now."
        )
    }
    return try {
        val googleIdOption = GetGoogleIdOption.Builder()
            // `false` offers every Google account on the device, not only ones already
            // authorised for this app.
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        // Suspends while the system sheet is up, and the activity is passed so the sheet can be
        // shown over it.
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential
        // Only a CustomCredential of the Google ID token type is accepted, and any other
        // credential falls to the failure branch.
        if (
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // createFrom throws GoogleIdTokenParsingException on malformed credential data, and
            // the last catch handles it.
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // The repository's AuthResult is returned unchanged.
            authRepository.signInWithGoogle(googleCredential.idToken)
        } else {
            AuthResult.Failure("That wasn't a Google sign-in credential.")
        }
    } catch (e: GetCredentialCancellationException) {
        // User closed the sheet — not an error worth alarming them over.
        Log.w(
            GOOGLE_SIGN_IN_TAG,
            "Google sign-in cancelled: ${e.type} ${e.message}"
        )
        AuthResult.Failure("Google sign-in closed before it finished. Try again, or use your email and password.")
    } catch (e: NoCredentialException) {
        // No Google account on this phone at all — named exactly rather than falling through
        // to the generic message below.
        Log.w(GOOGLE_SIGN_IN_TAG, "No Google credential: ${e.message}")
        AuthResult.Failure(
            "There's no Google account on this phone yet. Add one in your phone's Settings, or use your email and password."
        )
    } catch (e: GetCredentialException) {
        // The cancellation and no-credential exceptions both extend GetCredentialException, so
        // this catch must stay below theirs or it would take them first.
        Log.w(GOOGLE_SIGN_IN_TAG, "Google sign-in failed: ${e.type} ${e.message}")
        // Shows the exception's own message when it has one, and the fallback text only when the
        // message is null.
        AuthResult.Failure(e.message ?: "Google sign-in didn't go through. Please try again.")
    } catch (e: GoogleIdTokenParsingException) {
        AuthResult.Failure("Couldn't read that Google credential.")
    }
}
