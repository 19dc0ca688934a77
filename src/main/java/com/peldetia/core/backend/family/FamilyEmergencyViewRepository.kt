package com.peldetia.core.backend.family

import com.peldetia.core.data.family.FamilyEmergencyView
import com.google.firebase.functions.FirebaseFunctionsException
import com.peldetia.core.data.family.FamilyEmergencyLocation

/**
 * Reads the live emergency of a linked family alert.
 */
interface FamilyEmergencyViewRepository {

    /**
     * Current emergency state for a linked alert.
     *
     * @throws com.peldetia.core.backend.family.FamilyEmergencyNotAvailableException when access
     *   is denied.
     */
    @Throws(FamilyEmergencyNotAvailableException::class, FirebaseFunctionsException::class)
    suspend fun getFamilyEmergencyView(eventId: String): FamilyEmergencyView
}

/**
 * Turns the raw map from the emergency-view callable into a FamilyEmergencyView: it fails on a
 * missing incidentType or status and treats time, alertState, location and ownerName as optional.
 */
fun parseFamilyEmergencyView(data: Map<String, Any?>): FamilyEmergencyView {
    // A location that is absent or is not a map gives a null location instead of an error, but a
    // present map must hold numeric latitude and longitude.
    val location = data["location"] as? Map<*, *>
    return FamilyEmergencyView(
        incidentType = data["incidentType"] as String,
        triggeredAt = (data["time"] as? Number)?.toLong(),
        status = data["status"] as String,
        alertStatus = data["alertState"] as String?,
        location = location?.let {
            FamilyEmergencyLocation(
                latitude = (it["latitude"] as Number).toDouble(),
                longitude = (it["longitude"] as Number).toDouble(),
            )
        },
        ownerName = (data["ownerName"] as? String)?.takeIf { it.isNotBlank() },
    )
}
