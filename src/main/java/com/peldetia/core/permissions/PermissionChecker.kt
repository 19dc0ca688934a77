/*
 * Single-method lookup of a permission's current state, usable as a lambda.
 */
package com.peldetia.core.permissions

fun interface PermissionChecker {
    fun currentState(permission: String): PermissionState
}
