/*
 * Derives a PermissionState from three injected checks, and the order of those checks sets their
 * precedence.
 */
package com.peldetia.core.permissions

class PermissionStateResolver(
    private val history: PermissionRequestHistory,
    private val isGranted: IsPermissionGranted,
    private val shouldShowRationale: ShouldShowRationale,
) {
    /**
     * A granted permission is Granted even if history never recorded it. The rationale is
     * consulted only after a recorded request.
     */
    fun resolve(permission: String): PermissionState = when {
        isGranted(permission) -> PermissionState.Granted
        !history.hasRequestedBefore(permission) -> PermissionState.NotRequested
        shouldShowRationale(permission) -> PermissionState.Denied
        else -> PermissionState.PermanentlyDenied
    }
}
