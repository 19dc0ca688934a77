/*
 * Serializable emergency profile value; every field defaults to null or empty, so a no-argument
 * instance is a valid empty profile.
 */
package com.peldetia.core.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyProfile(
    val name: String? = null,
    val phoneNumber: String? = null,
    val medicalInfo: MedicalInfo? = null,
    val contacts: List<EmergencyContact> = emptyList(),
    val preferences: Map<String, String> = emptyMap(),
)
