/*
 * Turns the page's signed distance from the scroll position into a sideways shift and a fade for
 * both layers passed to IntroPageContent, recomputed as the pager scrolls; the entrance value
 * applies a separate alpha on top.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

/** One pager page: its two content layers slide at different speeds and fade as the page
 *  scrolls away, each also gated by its own slice of the entrance animation. */
@Composable
internal fun PagerScope.IntroPagerPageContent(
    pagerState: PagerState,
    page: Int,
    reduceMotion: Boolean,
    entrance: Animatable<Float, AnimationVector1D>,
) {
    // For example, page 2 with current page 1 at fraction 0.5 gives -0.5, and the settled page
    // gives 0.
    val pageOffset = (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
    // With reduced motion the layers only fade, they don't slide.
    val translation = if (reduceMotion) 0f else pageOffset
    // The layers are gone after 0.625 page of scroll; an offset of 0.5 gives alpha 0.2.
    val pageAlpha = (1f - abs(pageOffset) * 1.6f).coerceIn(0f, 1f)
    val firstModifier = Modifier
        .graphicsLayer {
            translationX = translation * size.width * 0.1f
            alpha = pageAlpha
        }
        .alpha(entranceSlice(entrance.value, 0f, 0.55f))
    val secondModifier = Modifier
        .graphicsLayer {
            // Moving 0.22 of the width per page, against 0.1 for the first layer, makes the two
            // layers drift apart.
            translationX = translation * size.width * 0.22f
            alpha = pageAlpha
        }
        .alpha(entranceSlice(entrance.value, 0.2f, 0.75f))
    IntroPageContent(INTRO_PAGES[page], firstModifier, secondModifier)
}
