/*
 * Holds nine composable lambdas, each built once when the object is first accessed, so the
 * onboarding screen can reuse the same instance on every recomposition instead of allocating a new
 * one. Each field wraps a singleton INSTANCE with composableLambdaInstance under a fixed integer
 * key, then casts the result to a plain function type. The first six take only Composer and Int,
 * while the last three also take a RowScope receiver, so they can only run inside a row.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the onboarding screen.
 */
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
public object `ComposableSingletons$OnboardingScreenKt` {
    /**
     * Passing false marks the lambda as untracked, since the wrapped object singleton holds no
     * per-call captured state; the Int parameter is the runtime's changed-flags bitmask.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2074781223, false, `ComposableSingletons$OnboardingScreenKt$1`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1663573968, false, `ComposableSingletons$OnboardingScreenKt$2`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-178920183, false, `ComposableSingletons$OnboardingScreenKt$3`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-44773390, false, `ComposableSingletons$OnboardingScreenKt$4`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(819723080, false, `ComposableSingletons$OnboardingScreenKt$5`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1413916529, false, `ComposableSingletons$OnboardingScreenKt$6`.INSTANCE)
            as Function2<Composer, Int, Unit>

    /**
     * From here on the function type gains a RowScope receiver ahead of Composer and Int, so this
     * lambda must be invoked within a row layout's scope.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-332563279, false, `ComposableSingletons$OnboardingScreenKt$7`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-635138590, false, `ComposableSingletons$OnboardingScreenKt$8`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1798847601, false, `ComposableSingletons$OnboardingScreenKt$9`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
}
