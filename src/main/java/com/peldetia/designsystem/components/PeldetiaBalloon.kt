/*
 * The meet-screen mascot: the neutral bust at a given width, posed by the life pose and lifted and
 * squashed about its base by the current MeetFrame.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Peldetia [size] wide, in the art's own aspect ratio, holding [pose] and moving with [frame]. */
@Composable
fun PeldetiaBalloon(pose: PeldetiaLifePose, size: Dp, frame: MeetFrame) {
    val life = rememberUpdatedState(pose)
    PeldetiaMascot(
        state = PeldetiaMascotState.Neutral,
        modifier = Modifier
            .size(size, size / PELDETIA_MASCOT_ASPECT_RATIO)
            .graphicsLayer {
                transformOrigin = TransformOrigin(0.5f, 1f)
                translationY = -frame.liftDp.dp.toPx()
                scaleX = frame.scaleX
                scaleY = frame.scaleY
            },
        pose = life,
    )
}
