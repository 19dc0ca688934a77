/*
 * Declares the suspend calls that read and write a user's emergency profile, keyed by user ID.
 */
package com.peldetia.core.backend.profile

import com.peldetia.core.data.profile.EmergencyProfile

/** Persists the user's emergency profile on the backend. */
interface UserProfileRepository {
    /**
     * The nullable result means callers must handle a user with no stored profile.
     */
    suspend fun getEmergencyProfile(userId: String): EmergencyProfile?
    suspend fun saveEmergencyProfile(userId: String, profile: EmergencyProfile)
}
