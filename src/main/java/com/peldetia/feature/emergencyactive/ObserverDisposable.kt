/*
 * Adapts a lifecycle observer into a Compose disposable-effect result, so disposing the effect
 * removes that observer from its lifecycle.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
