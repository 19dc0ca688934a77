/*
 * Supplies the four NavHost transition lambdas: enter, exit, popEnter and popExit. Each is a when
 * over the initial and target back-stack entries, and its first matching branch wins. Private
 * predicates classify a transition by route: the Home⇄Listening handoff, the card morph, SOS
 * choice, emergency, and tab switches. The card morph also reads PeldetiaSharedOrigin.current, so it
 * depends on the shared origin that screen bodies clear as they leave. reduceMotion is fixed per
 * instance and short-circuits to no transition; the exception is popEnter, which checks the card
 * morph first, but only when motion is allowed.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.peldetia.designsystem.PeldetiaMotion
import com.peldetia.designsystem.components.PeldetiaSharedOrigin
import com.peldetia.designsystem.components.keepUntilTransitionsFinished

/**
 * Peldetia navigation transitions.
 *
 * The rules:
 *  - Default push/pop: fade + a short lateral slide (420ms push / 380ms pop, gentle),
 *    with a small parallax slide on the screen underneath.
 *  - The card morph (Home ⇄ a conversation, or Home ⇄ Safety Circle from the family tile)
 *    uses near-invisible hold fades; the shared bounds carry the motion.
 *  - The SOS choice has no enter transition; its reveal is drawn by the screen body.
 *  - Emergency entry is a quick 180ms fade.
 *  - Tab switches fade with a slight vertical rise.
 *  - `reduceMotion` → every transition is an instant cut.
 */
class PeldetiaNavTransitions(private val reduceMotion: Boolean) {

    /**
     * Durations are public and given in milliseconds. The fractions below are divisors of the full
     * size, not percentages.
     */
    companion object {
        // Durations (ms).
        const val PUSH_MILLIS = 420
        const val PUSH_FADE_MILLIS = 200
        const val POP_MILLIS = 380
        const val POP_FADE_MILLIS = 180
        const val TAB_MILLIS = 280
        const val EMERGENCY_MILLIS = 180
        /** Portrait↔listening handoff, a single soft fade. */
        const val HANDOFF_MILLIS = 380

        /**
         * On a 1080px-wide screen, a push slides in from 1080 / 5 = 216px to the right, and a pop
         * slides out the same 216px to the right.
         */
        private const val SLIDE_FRACTION = 5
        /**
         * Parallax for the screen underneath: 1080 / 12 = 90px to the left, used on push exit and
         * on pop enter.
         */
        private const val PARALLAX_FRACTION = 12
        /**
         * On a 2400px-tall screen, a tab switch rises from 2400 / 40 = 60px below.
         */
        private const val TAB_RISE_FRACTION = 40

        /**
         * Home and Safety Circle are both tabs, so moving between them counts as a tab switch
         * unless isCardMorph matches first.
         */
        private val TAB_ROUTES = setOf(
            PeldetiaDestination.Home.route,
            PeldetiaDestination.EmergencyCompanion.route,
            PeldetiaDestination.SafetyCircle.route,
            PeldetiaDestination.Settings.route,
        )

        /** Near-invisible fades that keep both screens composed while the shared bounds morph. */
        private val HOLD_IN = fadeIn(tween(500), initialAlpha = 0.999f)
        /**
         * Alpha only drops to 0.999, so neither screen visibly fades. The 500ms tween keeps both
         * screens in the transition while the shared bounds morph.
         */
        private val HOLD_OUT = fadeOut(tween(500), targetAlpha = 0.999f)
    }

    val enter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        when {
            reduceMotion -> EnterTransition.None
            isPortraitHandoff() ->
                fadeIn(tween(HANDOFF_MILLIS, easing = PeldetiaMotion.easingGentle))
            // This sits ahead of isTabSwitch, so Home⇄Safety Circle from the family tile holds
            // instead of fading with a rise.
            isCardMorph() -> HOLD_IN
            isSosChoice(targetState) ->
                // The circular reveal is applied on the screen body (peldetiaCircleReveal).
                EnterTransition.None
            isEmergency(targetState) ->
                fadeIn(tween(EMERGENCY_MILLIS, easing = PeldetiaMotion.easingEntrance))
            isTabSwitch() ->
                fadeIn(tween(TAB_MILLIS, easing = PeldetiaMotion.easingGentle)) +
                    slideInVertically(tween(TAB_MILLIS, easing = PeldetiaMotion.easingGentle)) { it / TAB_RISE_FRACTION }
            else ->
                fadeIn(tween(PUSH_FADE_MILLIS, easing = PeldetiaMotion.easingStandard)) +
                    slideInHorizontally(tween(PUSH_MILLIS, easing = PeldetiaMotion.easingGentle)) { it / SLIDE_FRACTION }
        }
    }

    val exit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        when {
            reduceMotion -> ExitTransition.None
            isPortraitHandoff() ->
                fadeOut(tween(HANDOFF_MILLIS, easing = PeldetiaMotion.easingGentle))
            isCardMorph() -> HOLD_OUT
            isSosChoice(targetState) ->
                // Keep the outgoing screen until the reveal has finished.
                ExitTransition.keepUntilTransitionsFinished
            // Reuses the SOS hold, so the old screen stays in place while an emergency fade or a
            // tab rise plays over it.
            isEmergency(targetState) || isTabSwitch() ->
                ExitTransition.keepUntilTransitionsFinished
            else ->
                slideOutHorizontally(tween(PUSH_MILLIS, easing = PeldetiaMotion.easingGentle)) { -it / PARALLAX_FRACTION }
        }
    }

    /**
     * Applies to the screen uncovered by a back press.
     */
    val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        when {
            // Card morph: the shared bounds carry the motion.
            isCardMorph() && !reduceMotion -> HOLD_IN
            // Popping off a tab, the emergency screen or the SOS choice shows the uncovered screen
            // at once; only the leaving screen animates, through popExit.
            reduceMotion || isTabSwitch() || isEmergency(initialState) || isSosChoice(initialState) -> EnterTransition.None
            isPortraitHandoff() ->
                fadeIn(tween(HANDOFF_MILLIS, easing = PeldetiaMotion.easingGentle))
            else ->
                slideInHorizontally(tween(POP_MILLIS, easing = PeldetiaMotion.easingGentle)) { -it / PARALLAX_FRACTION }
        }
    }

    val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        when {
            reduceMotion -> ExitTransition.None
            isPortraitHandoff() ->
                fadeOut(tween(HANDOFF_MILLIS, easing = PeldetiaMotion.easingGentle))
            isCardMorph() -> HOLD_OUT
            // A popped emergency screen fades over TAB_MILLIS, not EMERGENCY_MILLIS.
            isTabSwitch() || isEmergency(initialState) -> fadeOut(tween(TAB_MILLIS, easing = PeldetiaMotion.easingGentle))
            else ->
                fadeOut(tween(POP_FADE_MILLIS, easing = PeldetiaMotion.easingStandard)) +
                    slideOutHorizontally(tween(POP_MILLIS, easing = PeldetiaMotion.easingGentle)) { it / SLIDE_FRACTION }
        }
    }

    /**
     * Comparing the routes as sets matches both directions. Home→Home gives {Home} and fails, and
     * a null route never matches.
     */
    private fun AnimatedContentTransitionScope<NavBackStackEntry>.isPortraitHandoff(): Boolean =
        setOf(initialState.destination.route, targetState.destination.route) ==
            setOf(PeldetiaDestination.Home.route, PeldetiaDestination.Listening.route)

    private fun AnimatedContentTransitionScope<NavBackStackEntry>.isCardMorph(): Boolean {
        val routes = setOf(initialState.destination.route, targetState.destination.route)
        // Every morph involves Home, so any transition without Home returns early.
        if (PeldetiaDestination.Home.route !in routes) return false
        // For example, ConversationDetail→Home always morphs. SafetyCircle→Home morphs only while
        // PeldetiaSharedOrigin.current is still "family-tile".
        return PeldetiaDestination.ConversationDetail.route in routes ||
            // Home ⇄ Safety Circle morphs only when it started from the family tile.
            (PeldetiaDestination.SafetyCircle.route in routes &&
                PeldetiaSharedOrigin.current == "family-tile")
    }

    /**
     * Takes an entry rather than the scope, so callers pass targetState on push and initialState
     * on pop.
     */
    private fun isSosChoice(entry: NavBackStackEntry) =
        entry.destination.route == PeldetiaDestination.SosChoice.route

    private fun AnimatedContentTransitionScope<NavBackStackEntry>.isTabSwitch(): Boolean =
        initialState.isTab() && targetState.isTab()

    private fun NavBackStackEntry.isTab(): Boolean = destination.route in TAB_ROUTES

    /**
     * Only EmergencyActive counts here; EmergencyCompanion is treated as a tab.
     */
    private fun isEmergency(entry: NavBackStackEntry) =
        entry.destination.route == PeldetiaDestination.EmergencyActive.route
}
