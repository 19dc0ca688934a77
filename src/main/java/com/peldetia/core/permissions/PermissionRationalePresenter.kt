/*
 * Suspends to show a rationale for a permission and returns a Boolean answer.
 */
package com.peldetia.core.permissions

interface PermissionRationalePresenter {
    suspend fun presentRationale(permission: String): Boolean
}
