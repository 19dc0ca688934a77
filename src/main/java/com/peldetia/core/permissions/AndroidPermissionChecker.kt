/*
 * Answers the current state of a runtime permission on Android. It feeds the platform grant check
 * and the activity's rationale check into a PermissionStateResolver, which combines them with the
 * request history.
 */
package com.peldetia.core.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class AndroidPermissionChecker(
    context: Context,
    activity: Activity?,
    history: PermissionRequestHistory,
) : PermissionChecker {

    /**
     * With no activity, the rationale check answers true. A permission that was requested but not
     * granted then resolves to Denied, never PermanentlyDenied.
     */
    private val resolver = PermissionStateResolver(
        history = history,
        isGranted = {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        },
        shouldShowRationale = {
            activity?.let { currentActivity ->
                ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, it)
            } ?: true
        },
    )

    override fun currentState(permission: String): PermissionState = resolver.resolve(permission)
}
