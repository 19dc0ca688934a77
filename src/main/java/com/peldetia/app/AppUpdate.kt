package com.peldetia.app

/**
 * A newer Peldetia build, as advertised by the published `version.json`.
 * `notes` is trimmed to a short plain-text line.
 */
internal data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
)
