/*
 * The outcome of a sign-up, log-in or Google sign-in: Success, or Failure with a message that is
 * shown to the user as it is.
 */
package com.peldetia.core.backend.auth

/** Result of an account call. */
sealed interface AuthResult {
    data object Success : AuthResult

    data class Failure(val message: String) : AuthResult
}
