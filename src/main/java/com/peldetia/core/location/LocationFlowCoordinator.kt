/*
 * Runs one location capture under a permission check and a single overall time limit. Every state
 * change goes through LocationFlowReporter, and the reporter's result is what run returns on every
 * path. run clears lastFix and reports InProgress before anything else, so a caller never sees a
 * previous run's coordinate while a new run is under way.
 */
package com.peldetia.core.location

import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.permissions.PermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.permissions.locationState
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single source of truth for the one-shot location capture flow.
 *
 * Sequence:
 * 1. Clear [lastFix] and emit InProgress.
 * 2. Check permission → if not granted, report Unavailable and return.
 * 3. Try getCurrentLocation (fresh fix).
 * 4. If null, try getLastKnownLocation as fast fallback.
 * 5. If either returns a coordinate within [OVERALL_LOCATION_FLOW_TIMEOUT_MILLIS], report Succeeded.
 * 6. If both return null or the time runs out, report Unavailable.
 *
 * On success, [lastFix] returns the coordinate.
 */
class LocationFlowCoordinator(
    private val locationSource: LocationSource,
    private val permissionChecker: PermissionChecker,
    private val reporter: LocationFlowReporter,
) {
    /** Coordinate obtained during the last run. Non-null only when the last run succeeded. */
    var lastFix: GeoCoordinates? = null
        private set

    suspend fun run(): Result<EmergencySnapshot> {
        lastFix = null
        reporter.reportLocationFlow(LocationFlowState.InProgress)

        // Any permission state other than Granted ends the run here. lastFix stays null and
        // neither location source is queried.
        if (permissionChecker.locationState() != PermissionState.Granted) {
            return reporter.reportLocationFlow(LocationFlowState.Unavailable)
        }

        // The 12-second limit covers both lookups together, not each one. For example, if
        // getCurrentLocation returns null after 3 s, getLastKnownLocation gets only the remaining
        // 9 s. The fallback runs only when the first call returns null, not when it throws.
        val fix = withTimeoutOrNull(OVERALL_LOCATION_FLOW_TIMEOUT_MILLIS) {
            locationSource.getCurrentLocation() ?: locationSource.getLastKnownLocation()
        }
        // withTimeoutOrNull yields null on timeout, so a timeout and two empty lookups both leave
        // lastFix null and report Unavailable.
        lastFix = fix
        val state = if (fix != null) LocationFlowState.Succeeded else LocationFlowState.Unavailable
        return reporter.reportLocationFlow(state)
    }

    companion object {
        /** Hard ceiling for entire location flow (current → lastKnown fallback). */
        private const val OVERALL_LOCATION_FLOW_TIMEOUT_MILLIS = 12_000L
    }
}
