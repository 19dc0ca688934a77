/*
 * Two circular avatars with the same frame: a cream-deep fill clipped to a circle and a 2dp
 * shell-coloured ring. One shows the animated mascot in its face framing, and the other shows a
 * fixed smiling drawable.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.R

/**
 * Circular avatar that shows the Peldetia mascot in its face close-up framing.
 */
@Composable
fun PeldetiaAvatar(
    size: Dp,
    modifier: Modifier = Modifier,
    action: PeldetiaAction = PeldetiaAction.Idle,
) {
    // The framing is always Face. Callers can choose only the action and the size.
    // The modifier order matters here. The clip comes before the background, so the fill is
    // circular, and the border is drawn last as a ring on the same CircleShape.
    PeldetiaMascot(
        action = action,
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.creamDeep)
            .border(2.dp, PeldetiaTheme.colors.shell, CircleShape),
        framing = PeldetiaMascotFraming.Face,
    )
}

/** Circular avatar showing the smiling Peldetia image. */
@Composable
fun PeldetiaSmileAvatar(size: Dp, modifier: Modifier = Modifier) {
    // Crop scales the drawable to fill the whole square before the circle clip, so no gaps show
    // inside the ring. The null content description leaves the image unlabelled for accessibility.
    Image(
        painter = painterResource(R.drawable.peldetia_avatar_smile),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.creamDeep)
            .border(2.dp, PeldetiaTheme.colors.shell, CircleShape),
        contentScale = ContentScale.Crop,
    )
}
