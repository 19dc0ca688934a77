/*
 * Pairs an icon and two lines of text with a click action.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.ui.graphics.vector.ImageVector

private class Tile(val icon: ImageVector, val title: String, val subtitle: String, val onClick: () -> Unit)
