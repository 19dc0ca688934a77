/*
 * Function type that asks whether a rationale should be shown for a permission.
 */
package com.peldetia.core.permissions

fun interface ShouldShowRationale {
    operator fun invoke(permission: String): Boolean
}
