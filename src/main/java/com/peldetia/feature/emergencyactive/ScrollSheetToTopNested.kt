package com.peldetia.feature.emergencyactive

import androidx.compose.foundation.ScrollState

/** Scrolls the bottom sheet back to its top. */
internal suspend fun ScrollSheetToTopNested(sheetScroll: ScrollState) { sheetScroll.scrollTo(0) }
