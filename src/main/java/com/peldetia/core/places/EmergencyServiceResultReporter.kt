/*
 * Suspends to pass on the list of emergency services that were found.
 */
package com.peldetia.core.places

interface EmergencyServiceResultReporter {
    suspend fun reportEmergencyServiceResult(results: List<EmergencyServiceLookupResult>)
}
