/*
 * Lays the home background photograph under a page: the photo fills and crops to the box, may be
 * softened by a blur, and the caller's content is drawn on top in the same box.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.R

/**
 * The photo backdrop. [blurDp] softens the photo (0 leaves it sharp); the photo is decorative, so
 * it has no content description.
 */
@Composable
fun PeldetiaPhotoBackdrop(
    modifier: Modifier = Modifier,
    blurDp: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier) {
        Image(
            painter = painterResource(R.drawable.peldetia_home_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().blur(blurDp),
            contentScale = ContentScale.Crop,
        )
        content()
    }
}
