/*
 * The two back controls: a bare back arrow for page headers, and the same arrow on a white disc
 * for pages whose header is a picture. Both are 48dp touch targets announced as buttons.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.peldetiaElevation

/** A back arrow in cocoa ink. */
@Composable
fun PeldetiaBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = "Back",
) {
    Box(
        modifier = modifier
            .size(PeldetiaSpacing.minTouchTarget)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(PeldetiaIcons.back, contentDescription, Modifier.size(24.dp), tint = PeldetiaTheme.colors.cocoaInk)
    }
}

/** The back arrow on a raised white disc, readable over a photograph. */
@Composable
fun PeldetiaCircleBackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(PeldetiaSpacing.minTouchTarget)
            .peldetiaElevation(4.dp, CircleShape)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.shell)
            .border(1.dp, PeldetiaTheme.colors.shellEdge, CircleShape)
            .clickable(role = Role.Button, onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Icon(PeldetiaIcons.back, "Back", Modifier.size(22.dp), tint = PeldetiaTheme.colors.cocoaInk)
    }
}
