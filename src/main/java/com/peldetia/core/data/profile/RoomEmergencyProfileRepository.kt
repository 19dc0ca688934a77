/*
 * Keeps each user's emergency profile as JSON in the emergency_profile_json column of their users
 * row, written and read through EmergencyProfileSerializer. Saving keeps the row's other columns;
 * a user without a row gets one whose other JSON columns are empty objects.
 */
package com.peldetia.core.data.profile

import com.peldetia.core.data.dao.UserDao
import com.peldetia.core.data.entity.UserEntity

class RoomEmergencyProfileRepository(private val dao: UserDao) : EmergencyProfileRepository {
    /** Null when the user has no row yet. */
    override suspend fun getProfile(userId: String): EmergencyProfile? =
        dao.getById(userId)?.let { EmergencyProfileSerializer.fromJson(it.emergencyProfileJson) }

    override suspend fun saveProfile(userId: String, profile: EmergencyProfile) {
        val user = dao.getById(userId)
            ?: UserEntity(id = userId, profileJson = "{}", emergencyProfileJson = "{}", permissionsJson = "{}")
        dao.upsert(user.copy(emergencyProfileJson = EmergencyProfileSerializer.toJson(profile)))
    }
}
