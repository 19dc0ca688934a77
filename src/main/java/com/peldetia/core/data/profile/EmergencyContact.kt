/*
 * Serializable contact with a required name; relationship and phone number default to null when
 * absent.
 */
package com.peldetia.core.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyContact(
    val name: String,
    val relationship: String? = null,
    val phoneNumber: String? = null,
)
