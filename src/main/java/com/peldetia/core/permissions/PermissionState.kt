/*
 * The four outcomes a permission can resolve to, from never asked to refused with no rationale
 * offered.
 */
package com.peldetia.core.permissions

sealed interface PermissionState {
    data object NotRequested : PermissionState
    data object Granted : PermissionState
    data object Denied : PermissionState
    data object PermanentlyDenied : PermissionState
}
