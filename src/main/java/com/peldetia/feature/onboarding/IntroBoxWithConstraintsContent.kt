/*
 * Draws the figure of every intro page lying within one page of the scroll position, each faded by
 * its closeness, inside a box that starts below the top of the screen. The HorizontalPager is
 * composed after that box, so it sits above the figures and takes the swipes. All figures share
 * one life state from rememberPeldetiaLife. The box alpha uses the same entrance window as the
 * pager's second layer.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.imageResource
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaAliveImage
import com.peldetia.designsystem.components.PeldetiaRig
import com.peldetia.designsystem.components.rememberPeldetiaLife
import kotlin.math.abs

/** The figure of each intro page, crossfading with the pager's scroll position,
 *  with the swipeable pager laid on top. */
@Composable
internal fun BoxWithConstraintsScope.IntroBoxWithConstraintsContent(
    pagerState: PagerState,
    entrance: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
) {
    // This is the fractional page position, for example 1.3 when the pager is 30% of the way from
    // page 1 to page 2.
    val position = pagerState.currentPage + pagerState.currentPageOffsetFraction
    val life = rememberPeldetiaLife(PeldetiaAction.Idle)
    // Figure starts 30% down the screen at full width.
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .padding(top = maxHeight * 0.3f)
            .fillMaxWidth()
            .aspectRatio(0.9173228f)
            .alpha(entranceSlice(entrance.value, 0.2f, 0.75f)),
    ) {
        // Each page gets weight 1 minus its distance. At position 1.3, page 1 gets 0.7, page 2
        // gets 0.3 and the rest get 0, so two neighbours always add up to full opacity.
        INTRO_PAGES.forEachIndexed { index, page ->
            val crossfade = (1f - abs(position - index)).coerceIn(0f, 1f)
            // Pages with zero weight are skipped, so their bitmaps are neither loaded nor drawn.
            if (crossfade > 0f) {
                val bitmap: ImageBitmap = ImageBitmap.imageResource(page.pose)
                PeldetiaAliveImage(
                    { bitmap },
                    PeldetiaRig.sittingSmall,
                    life,
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            alpha = crossfade
                            // Offscreen compositing makes the DstIn gradient mask only this
                            // figure's own pixels, not what lies beneath it.
                            compositingStrategy = CompositingStrategy.Offscreen
                        }
                        .drawWithContent {
                            // The content is drawn first, so the gradient keeps it fully opaque
                            // down to 52% of the height and fades it out completely by 80%.
                            drawContent()
                            // Fade the lower part of the figure out.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0.52f to Color.Black,
                                    0.8f to Color.Transparent,
                                ),
                                blendMode = BlendMode.DstIn,
                            )
                        },
                    Alignment.Center,
                )
                // The accents use the same crossfade weight, so they appear and vanish along with
                // their figure.
                PageAccents(index, Modifier.fillMaxSize().graphicsLayer { alpha = crossfade })
            }
        }
    }

    // Declared after the Box, so it is drawn over the figures and receives touch input first.
    HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
        IntroPagerPageContent(pagerState, page, reduceMotion, entrance)
    }
}
