package com.peldetia.feature.onboarding

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// ---- one intro page: its text, pose and styling ----

internal data class IntroPage(
    val lead: String,
    val headline: String,
    val subtitle: String,
    val detail: String,
    val pose: Int,
    val headlineSize: TextUnit = 52.sp,
    val headlineScript: Boolean = false,
    val leadSize: TextUnit = 32.sp,
    val subtitleHeart: Boolean = false,
    val bigFlower: Boolean = false,
)
