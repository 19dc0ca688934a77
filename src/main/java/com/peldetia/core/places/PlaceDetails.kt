package com.peldetia.core.places

/**
 * Details for a responder card: phone plus the name/address shown on it.
 * Each field is null when it is not known.
 */
data class PlaceDetails(
    val phoneNumber: String?,
    val name: String? = null,
    val address: String? = null,
)
