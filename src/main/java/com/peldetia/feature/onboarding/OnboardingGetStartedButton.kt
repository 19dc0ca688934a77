/*
 * Returns a composable lambda whose Boolean argument picks the button's mode: true shows Get
 * Started and hands control to onGetStarted, false shows Next and advances the pager.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom button of the intro pager: finishes onboarding on the last page, otherwise moves to the next page.
internal fun OnboardingGetStartedButton(
    onGetStarted: () -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
): @Composable (Boolean) -> Unit = { isLastPage ->
    val text: String = if (isLastPage) "Get Started" else "Next"
    val onClick: () -> Unit = {
        if (isLastPage) {
            // The pager is left as it is; the caller decides what finishing means.
            onGetStarted()
        } else {
            // animateScrollToPage suspends, so it runs in the passed scope; from page 2 it
            // animates to page 3.
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }

    PeldetiaPrimaryButton(
        text = text,
        onClick = onClick,
        icon = PeldetiaIcons.arrowForward,
    )
}
