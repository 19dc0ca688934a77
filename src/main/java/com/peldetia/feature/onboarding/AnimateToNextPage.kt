/*
 * Animates the pager one page forward, suspending until the scroll ends.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun AnimateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
