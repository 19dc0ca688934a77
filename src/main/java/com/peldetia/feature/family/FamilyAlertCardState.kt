package com.peldetia.feature.family

/**
 * One family-emergency alert's display state: the event [eventId], the owner's name
 * ([ownerName], may be null), and its [details].
 */
data class FamilyAlertCardState(
    val eventId: String,
    val ownerName: String?,
    val details: FamilyAlertDetails,
) {
    /** The owner's name from the loaded details if present, else [ownerName]. */
    val who: String? get() = (details as? FamilyAlertDetails.Found)?.view?.ownerName ?: ownerName
}
