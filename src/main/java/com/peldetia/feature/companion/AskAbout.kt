package com.peldetia.feature.companion

import androidx.compose.ui.graphics.vector.ImageVector

/** A canned question the user can ask, with its icon, title, detail line and the message it sends. */
internal class AskAbout(
    val icon: ImageVector,
    val title: String,
    val detail: String,
    val message: String,
)
