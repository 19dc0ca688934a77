/*
 * Wraps TryAskingSection as lazy-list item content, forwarding onAsk unchanged.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun tryAskingItemContent(
	onAsk: (String) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    TryAskingSection(onAsk)
}
