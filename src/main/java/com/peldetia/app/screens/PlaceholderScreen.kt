/*
 * A plain page for a destination that has no screen of its own: a back button above the
 * destination's title on the cream background.
 */
package com.peldetia.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/**
 * Shows [destination]'s title; back runs [onBack].
 */
@Composable
fun PlaceholderScreen(
    destination: PeldetiaDestination,
    onBack: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(PeldetiaTheme.colors.cream)
                .statusBarsPadding()
                .padding(horizontal = 6.dp, vertical = 8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(PeldetiaIcons.back, contentDescription = "Back", tint = PeldetiaTheme.colors.taupe)
        }
        Text(
            text = destination.title,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = PeldetiaTheme.colors.taupe,
            style = PeldetiaTypography.headline,
        )
    }
}
