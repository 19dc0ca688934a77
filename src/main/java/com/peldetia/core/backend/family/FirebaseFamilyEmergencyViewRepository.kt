/*
 * Calls the getFamilyEmergencyView callable with the event id, waits for its task and parses the
 * returned map. A permission-denied failure becomes FamilyEmergencyNotAvailableException, and
 * every other functions error passes through unchanged.
 */
package com.peldetia.core.backend.family

import com.peldetia.core.data.family.FamilyEmergencyView
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.tasks.await

/** Fetches the live emergency of a linked family alert via `getFamilyEmergencyView`. */
class FirebaseFamilyEmergencyViewRepository(
    private val functions: FirebaseFunctions,
) : FamilyEmergencyViewRepository {

    @Throws(FamilyEmergencyNotAvailableException::class, FirebaseFunctionsException::class)
    override suspend fun getFamilyEmergencyView(eventId: String): FamilyEmergencyView {
        try {
            val result = functions.getHttpsCallable(FUNCTION_NAME)
                .call(mapOf("eventId" to eventId))
                .await()
            // The result is assumed to be a string-keyed map. Any other shape throws a
            // ClassCastException here, which the catch below does not handle.
            @Suppress("UNCHECKED_CAST")
            val data = result.data as Map<String, Any?>
            return parseFamilyEmergencyView(data)
        } catch (e: FirebaseFunctionsException) {
            if (e.code == FirebaseFunctionsException.Code.PERMISSION_DENIED) {
                // The original exception stays attached as the cause.
                throw FamilyEmergencyNotAvailableException(e)
            }
            throw e
        }
    }

    private companion object {
        const val FUNCTION_NAME = "getFamilyEmergencyView"
    }
}
