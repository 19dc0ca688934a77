/*
 * The onboarding intro: a short pager of INTRO_PAGES, each with its mascot pose, text and accents,
 * entering on one shared timeline. The bottom button moves to the next page, and on the last page
 * hands over to onGetStarted; "Skip" goes straight to onCreateAccount.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.R
import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.peldetiaScript
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import kotlin.math.cos
import kotlin.math.sin

/** Length of the entrance timeline that entranceSlice divides between the layers. */
private const val ENTRANCE_MILLIS = 1200

/**
 * The pager's page count comes from this list's size, the last index decides when the button is on
 * its final page, and PageAccents looks pages up here by index, so reordering pages also moves
 * their accents and their turn.
 */
internal val INTRO_PAGES: List<IntroPage> = listOf(
    IntroPage(
        lead = "Meet",
        headline = "Peldetia",
        subtitle = "Your calm friend",
        detail = "Talk to Peldetia any time. She listens, answers and keeps you company.",
        pose = R.drawable.peldetia_sitting_happy,
        headlineScript = true,
        subtitleHeart = true,
    ),
    IntroPage(
        lead = "Help in",
        headline = "one tap",
        subtitle = "When something is wrong",
        detail = "Press SOS and Peldetia texts your people your location and finds the nearest help.",
        pose = R.drawable.peldetia_sitting,
        headlineSize = 44.sp,
    ),
    IntroPage(
        lead = "Your",
        headline = "circle",
        subtitle = "Family and friends",
        detail = "Invite the people who care about you, check in with them and let them check in on you.",
        pose = R.drawable.peldetia_sitting_wink,
        headlineSize = 48.sp,
        bigFlower = true,
    ),
)

/** The part of the entrance [value] between [start] and [end], eased onto its own 0..1. */
internal fun entranceSlice(value: Float, start: Float, end: Float): Float =
    PeldetiaMotion.easingEntrance.transform(((value - start) / (end - start)).coerceIn(0f, 1f))

/**
 * Only some pages set headlineSize or bigFlower; every other IntroPage field each entry leaves out
 * takes its default.
 */
@Composable
fun OnboardingIntroScreen(
    onGetStarted: () -> Unit,
    onCreateAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = rememberIsReduceMotionEnabled()
    // The page count is read through a lambda, so it follows INTRO_PAGES.
    val pagerState = rememberPagerState { INTRO_PAGES.size }
    val scope = rememberCoroutineScope()
    // Under reduce motion everything starts in its final state.
    val entrance = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Keyed on reduceMotion, so turning reduce motion on mid-entrance restarts the effect and
    // snaps the timeline to 1; the initial value above is read only on first composition.
    LaunchedEffect(reduceMotion) {
        // The timeline runs linearly because entranceSlice applies the entrance easing to each
        // layer's own slice; easing here too would ease twice. For example, with a slice of
        // 0.25..0.75, a timeline value of 0.5 maps to 0.5 before that easing.
        if (!reduceMotion) entrance.animateTo(1f, tween(ENTRANCE_MILLIS, easing = LinearEasing))
        else entrance.snapTo(1f)
    }
    // Built once and reused; it is only rebuilt when the callback, scope or pager state changes.
    val button = remember(onGetStarted, scope, pagerState) {
        OnboardingGetStartedButton(onGetStarted, scope, pagerState)
    }

    // Children of a Box are drawn in order, so Skip and the button row sit above the pager
    // content.
    Box(modifier.fillMaxSize().background(PeldetiaTheme.colors.cream)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The pager content gets the same pager state the button reads, plus the shared
            // entrance timeline.
            IntroBoxWithConstraintsContent(pagerState, entrance, reduceMotion)
        }
        // The outer padding is margin, while the padding after clickable widens the tap area by
        // 12dp on each side and 10dp above and below the text.
        Text(
            text = "Skip",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 12.dp)
                .clickable(role = Role.Button, onClick = onCreateAccount)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.label.copy(fontSize = 16.sp),
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 28.dp),
        ) {
            // With three pages, lastIndex is 2, so only the third page passes true.
            button(pagerState.currentPage == INTRO_PAGES.lastIndex)
        }
    }
}

/**
 * One page's text: [first] carries the lead and headline at the top, [second] the subtitle and
 * detail at the bottom, so the pager can move the two layers apart.
 */
@Composable
internal fun IntroPageContent(page: IntroPage, first: Modifier, second: Modifier) {
    val ink = PeldetiaTheme.colors.ink
    // The caller's first and second modifiers come before align and the padding, so anything they
    // apply, such as an offset, moves the whole layer, padding included.
    Box(Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
        Column(
            first.align(Alignment.TopCenter).padding(top = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(page.lead, color = ink, style = PeldetiaTypography.introHeading.copy(fontSize = page.leadSize))
            // The script style is used only when headlineScript is set. The line height equals the
            // font size, so a 48.sp headline keeps tight 48.sp lines if it wraps.
            Text(
                text = page.headline,
                color = PeldetiaTheme.colors.roseDeep,
                style = (if (page.headlineScript) peldetiaScript else PeldetiaTypography.headline)
                    .copy(fontSize = page.headlineSize, lineHeight = page.headlineSize),
            )
        }
        // The text ends 112dp above the bottom edge, where the outer Box draws the button row.
        Column(
            second.align(Alignment.BottomCenter).padding(bottom = 112.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With subtitleHeart set, a space and a heart follow the subtitle, giving "Your calm
            // friend ♥" on the first page.
            Text(
                text = if (page.subtitleHeart) "${page.subtitle} \u2665" else page.subtitle,
                color = ink,
                style = PeldetiaTypography.headline,
                textAlign = TextAlign.Center,
            )
            Text(
                text = page.detail,
                modifier = Modifier.padding(top = 10.dp),
                color = PeldetiaTheme.colors.inkSoft,
                style = PeldetiaTypography.body,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Small flowers around the figure of page [index]; a page with bigFlower gets a larger one. */
@Composable
internal fun PageAccents(index: Int, modifier: Modifier = Modifier) {
    val petal = PeldetiaTheme.colors.berry.copy(alpha = 0.45f)
    // An index outside INTRO_PAGES' range throws here.
    val big = INTRO_PAGES[index].bigFlower
    Canvas(modifier) {
        // Spots are fractions of the canvas size: on a 300px-wide canvas, x 0.14 lands at 42px.
        val spots = listOf(Offset(0.14f, 0.22f), Offset(0.86f, 0.30f), Offset(0.80f, 0.08f))
        // Only the first spot grows, to 16dp, and only on a bigFlower page; the others stay 7dp.
        spots.forEachIndexed { i, spot ->
            val radius = (if (big && i == 0) 16.dp else 7.dp).toPx()
            val centre = Offset(size.width * spot.x, size.height * spot.y)
            // Five petals around the centre, turned a little on every page.
            for (p in 0 until 5) {
                // Petals sit 72° apart and turn 24° more on each page: page 2 starts at 48°,
                // giving 48°, 120°, 192°, 264° and 336°.
                val a = Math.toRadians((p * 72 + index * 24).toDouble())
                // Each petal has a radius of 0.55 × radius and is centred 0.6 × radius from the
                // flower's centre; for 7dp, that is 3.85dp petals 4.2dp out.
                drawCircle(petal, radius * 0.55f, centre + Offset(cos(a).toFloat(), sin(a).toFloat()) * radius * 0.6f)
            }
        }
    }
}
