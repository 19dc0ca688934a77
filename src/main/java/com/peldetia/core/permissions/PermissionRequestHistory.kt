/*
 * Records which permissions were requested, so that NotRequested can be told apart from denial.
 */
package com.peldetia.core.permissions

interface PermissionRequestHistory {
    fun hasRequestedBefore(permission: String): Boolean
    fun markRequested(permission: String)
}
