/*
 * Lists the fine and coarse location permissions that are requested as one group.
 */
package com.peldetia.core.permissions

import android.Manifest

object LocationPermission {
    val REQUESTED = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
