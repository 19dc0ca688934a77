/*
 * Launches permission prompts from a ComponentActivity and reports each outcome through onResult.
 * Single permissions and the location pair use separate launchers, both registered during
 * construction. Each callback marks the request in history before it reads the state, so a refusal
 * resolves to Denied or PermanentlyDenied rather than NotRequested.
 */
package com.peldetia.core.permissions

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class PermissionRequester(
    activity: ComponentActivity,
    private val history: PermissionRequestHistory,
    private val checker: PermissionChecker,
    private val onResult: (permission: String, state: PermissionState) -> Unit,
) {
    /**
     * Holds the permission of the prompt in flight. A second request made before the result
     * arrives replaces it.
     */
    private var pendingPermission: String? = null

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val permission = pendingPermission ?: return@registerForActivityResult
        pendingPermission = null
        history.markRequested(permission)
        onResult(permission, if (granted) PermissionState.Granted else checker.currentState(permission))
    }

    /**
     * The per-permission result map is not read. The merged location state is reported under the
     * fine-location name.
     */
    private val locationLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        LocationPermission.REQUESTED.forEach(history::markRequested)
        onResult(Manifest.permission.ACCESS_FINE_LOCATION, checker.locationState())
    }

    fun request(permission: String) {
        pendingPermission = permission
        launcher.launch(permission)
    }

    fun requestLocation() {
        locationLauncher.launch(LocationPermission.REQUESTED)
    }
}
