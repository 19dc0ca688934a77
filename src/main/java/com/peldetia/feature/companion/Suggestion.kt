package com.peldetia.feature.companion

import androidx.compose.ui.graphics.vector.ImageVector

/** A suggestion chip: its icon, title and subtitle, and the [message] it stands for. */
class Suggestion(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val message: String,
)
