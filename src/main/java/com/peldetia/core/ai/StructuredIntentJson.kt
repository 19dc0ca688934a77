/*
 * Serializable emergency intent model whose optional fields take defaults when missing from the
 * JSON.
 */
package com.peldetia.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class StructuredIntentJson(
    val emergency: Boolean,
    val incidentType: String? = null,
    val confidence: Float,
    val userContext: String = "",
    val requestedLocation: Boolean = false,
)
