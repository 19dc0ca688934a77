/*
 * Function type that asks whether a single permission is currently granted.
 */
package com.peldetia.core.permissions

fun interface IsPermissionGranted {
    operator fun invoke(permission: String): Boolean
}
