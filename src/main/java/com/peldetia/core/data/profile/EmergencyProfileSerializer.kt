/*
 * Converts profiles to and from JSON, ignoring unknown keys and returning an empty profile for
 * blank or undecodable input.
 */
package com.peldetia.core.data.profile

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object EmergencyProfileSerializer {
    private val json = Json { ignoreUnknownKeys = true }

    fun toJson(profile: EmergencyProfile): String = json.encodeToString(profile)

    fun fromJson(raw: String): EmergencyProfile {
        if (raw.isBlank()) return EmergencyProfile()
        return try {
            json.decodeFromString(raw)
        } catch (e: Throwable) {
            EmergencyProfile()
        }
    }
}
