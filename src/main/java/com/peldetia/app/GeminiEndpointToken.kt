/*
 * Passes back the auth repository's current ID token unchanged, including null.
 */
package com.peldetia.app

import com.peldetia.core.backend.auth.AuthRepository

internal suspend fun geminiEndpointToken(
    repository: AuthRepository,
): String? =
    repository.currentIdToken()
