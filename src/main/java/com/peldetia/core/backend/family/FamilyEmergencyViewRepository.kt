package com.peldetia.core.backend.family

import com.peldetia.core.data.family.FamilyEmergencyView
import com.google.firebase.functions.FirebaseFunctionsException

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
