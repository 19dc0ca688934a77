/*
 * Returns the same current ID token from the repository, unchanged, with null passed through.
 */
package com.peldetia.app

import com.peldetia.core.backend.auth.AuthRepository

internal suspend fun payPalIdToken(
    repository: AuthRepository,
): String? =
    repository.currentIdToken()
