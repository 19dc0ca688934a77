/*
 * Passes a shared-element origin key between screens.
 */
package com.peldetia.designsystem.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, snapshot-backed hand-off of a shared-element origin: the source
 * sets it before navigating and the destination reads it.
 */
public object PeldetiaSharedOrigin {
    /**
     * Backed by snapshot state, so readers recompose when it changes; null means no origin is set.
     */
    public var current: String? by mutableStateOf(null)
}
