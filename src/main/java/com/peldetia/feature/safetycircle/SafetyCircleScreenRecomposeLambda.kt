/*
 * Holds every argument of one composable call, together with its changed and default flag words,
 * so that the call can be replayed later. Invoking it with a Composer and a changed value passes
 * everything to safetyCircleScreenR8Lambda in one fixed order.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.peldetia.core.backend.household.SafetyCircleRepository

/**
 * The constructor fields follow the same order as the parameters of safetyCircleScreenR8Lambda,
 * and invoke passes them in exactly that order.
 */
class SafetyCircleScreenRecomposeLambda(
    val text: String?,
    val secondText: String,
    val repository: SafetyCircleRepository,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val modifier: Modifier,
    val thirdText: String?,
    val intValue: Int,
    val onFirstValue: (String) -> Unit,
    val fourthText: String?,
    val onSecondValue: (String) -> Unit,
    val onThirdValue: (String) -> Unit,
    val onThirdAction: () -> Unit,
    val changedFlags: Int,
    val changedFlagsHigh: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The Composer and changed value passed to this call are appended after the stored fields, so
     * each replay uses the current composer and not a stored one.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = safetyCircleScreenR8Lambda(
        text,
        secondText,
        repository,
        onFirstAction,
        onSecondAction,
        modifier,
        thirdText,
        intValue,
        onFirstValue,
        fourthText,
        onSecondValue,
        onThirdValue,
        onThirdAction,
        changedFlags,
        changedFlagsHigh,
        defaultFlags,
        composer,
        changed,
    )
}
