/*
 * Suspending contract to load and save one emergency profile per user id; loading may yield null.
 */
package com.peldetia.core.data.profile

interface EmergencyProfileRepository {
    suspend fun getProfile(userId: String): EmergencyProfile?
    suspend fun saveProfile(userId: String, profile: EmergencyProfile)
}
