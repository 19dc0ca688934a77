/*
 * When an effect ends, clears the shared origin only if it still holds this effect's morphFrom
 * key.
 */
package com.peldetia.app.navigation

import androidx.compose.runtime.DisposableEffectResult

import com.peldetia.designsystem.components.PeldetiaSharedOrigin

class SharedOriginReset(private val morphFrom: String) : DisposableEffectResult {
    override fun dispose() {
        // An origin set since then by another screen is left in place.
        if (PeldetiaSharedOrigin.current == morphFrom) PeldetiaSharedOrigin.current = null
    }
}
