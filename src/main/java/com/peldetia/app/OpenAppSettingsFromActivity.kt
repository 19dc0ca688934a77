/*
 * Top-level wrapper that calls openAppSettings on the given MainActivity.
 */
package com.peldetia.app

internal fun openAppSettingsOf(activity: MainActivity) { activity.openAppSettings() }
