package com.peldetia.feature.family

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/** Cached, capture-free content for the animated swap that shows an alert's [FamilyAlertDetails]. */
internal val AlertDetailsPanel =
    @Composable { _: AnimatedContentScope, details: FamilyAlertDetails -> StatusPanel(details) }
