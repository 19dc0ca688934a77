package com.peldetia.designsystem.components

import androidx.compose.ui.graphics.ImageBitmap

/** One animation overlay frame: a bitmap and its top-left placement within the pose layer. */
class PeldetiaOverlay(val bitmap: ImageBitmap, val left: Int, val top: Int)
