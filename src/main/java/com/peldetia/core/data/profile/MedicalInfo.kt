/*
 * Serializable medical notes the user chose to share with responders.
 */
package com.peldetia.core.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class MedicalInfo(
    val notes: String,
)
