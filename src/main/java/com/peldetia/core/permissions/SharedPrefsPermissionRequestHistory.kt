/*
 * Keeps the requested-permission record in the app's private preferences, one flag per
 * permission name, so it survives a restart.
 */
package com.peldetia.core.permissions

import android.content.Context

class SharedPrefsPermissionRequestHistory(context: Context) : PermissionRequestHistory {
    private val prefs = context.getSharedPreferences("peldetia_permission_history", Context.MODE_PRIVATE)

    override fun hasRequestedBefore(permission: String): Boolean = prefs.getBoolean(permission, false)

    override fun markRequested(permission: String) {
        prefs.edit().putBoolean(permission, true).apply()
    }
}
