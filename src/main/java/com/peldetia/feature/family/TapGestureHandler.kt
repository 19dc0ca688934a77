package com.peldetia.feature.family

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Detects taps and ignores them, so they are consumed without any action. */
internal val tapGestureHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = {}) }
