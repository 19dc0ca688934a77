/*
 * A plain page for a destination that has no screen of its own: a back button above the
 * destination's title on the cream background.
 */
package com.peldetia.app.screens

import androidx.compose.runtime.Composable
import com.peldetia.app.navigation.CircleMessage
import com.peldetia.app.navigation.PeldetiaDestination

/**
 * Shows [destination]'s title; back runs [onBack].
 */
@Composable
fun PlaceholderScreen(
    destination: PeldetiaDestination,
    onBack: () -> Unit,
) {
    CircleMessage(destination.title, onBack)
}
