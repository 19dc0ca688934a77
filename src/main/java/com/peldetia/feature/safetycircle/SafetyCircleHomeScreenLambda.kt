/*
 * Keeps every argument of one SafetyCircleHomeScreen call in fields so that the call can be run
 * again later from a Composer and an Int. The class is a two-argument function that returns Unit,
 * so it can be passed wherever such a lambda is expected. invoke appends its own two arguments
 * after the stored ones.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Forwards the captured arguments, the composer and the flags to SafetyCircleHomeScreen.
class SafetyCircleHomeScreenLambda(
    private val isSignedIn: Boolean,
    private val circles: List<*>,
    private val isLoading: Boolean,
    private val onSignIn: () -> Unit,
    private val onCreateCircle: () -> Unit,
    private val onCircleClick: (Any?) -> Unit,
    private val onInvite: () -> Unit,
    private val onManage: () -> Unit,
    private val onLearnMore: () -> Unit,
    private val plan: CirclePlan,
    private val isPremium: Boolean,
    private val onUpgrade: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onPlanSelected: (Any?) -> Unit,
    private val modifier: Modifier,
    private val onBack: () -> Unit,
    private val onViewHistory: () -> Unit,
    private val onHelp: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments are matched by position, so the field order must follow the callee's parameter
        // list. Swapping isSignedIn and isLoading, or two of the () -> Unit callbacks, would still
        // compile but would pass the wrong values.
        SafetyCircleHomeScreen(
            isSignedIn,
            circles,
            isLoading,
            onSignIn,
            onCreateCircle,
            onCircleClick,
            onInvite,
            onManage,
            onLearnMore,
            plan,
            isPremium,
            onUpgrade,
            onOpenSettings,
            onRefresh,
            onPlanSelected,
            modifier,
            onBack,
            onViewHistory,
            onHelp,
            changed,
            changed1,
            changed2,
            p1,
            p2
        )
    }
}
