/*
 * Shows a circular avatar that decodes a local image into a bitmap scaled down near its on-screen
 * pixel size. The photo is kept in Compose state keyed on the URI and that pixel size, and a
 * launched effect fills it from a background decode. While the image is missing, still loading or
 * unreadable, the circle shows the optional script text or else a profile icon. The decode helper
 * reads the image twice: once for its dimensions and once for a downsampled bitmap.
 */
package com.peldetia.app.screens.settings

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.components.peldetiaScript
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A circular profile photo. Loads the local image at [uri] on a background thread, downsampled
 * to the on-screen size. Shows a profile icon when there's no photo or the file can't be read.
 *
 * When there is no photo and [script] is given, the [script] text is shown instead of the icon.
 */
@Composable
fun ProfilePhoto(
    uri: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    script: String? = null,
) {
    val context = LocalContext.current
    // The rounded pixel size is a key below, so a change in size or density triggers a fresh
    // decode.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // A new key resets the image to null, so the fallback shows until the new decode finishes.
    var image by remember(uri, sizePx) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(uri, sizePx) {
        // The decode runs on the IO dispatcher. If the keys change first, the effect is cancelled
        // and the stale result is never assigned.
        image = if (uri != null) withContext(Dispatchers.IO) { decodeAvatar(context, uri, sizePx) } else null
    }

    val shape = CircleShape
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(PeldetiaTheme.colors.blush)
            .border(2.dp, PeldetiaTheme.colors.surface, shape),
        contentAlignment = Alignment.Center,
    ) {
        val loadedImage = image
        // The order sets priority: a loaded photo first, then the script, then the icon.
        when {
            loadedImage != null -> {
                Image(
                    bitmap = loadedImage,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(shape),
                    contentScale = ContentScale.Crop,
                )
            }
            // The font size is half the diameter. For example, a 48dp circle gives 24sp text.
            script != null -> {
                // The signed script stands in for a portrait.
                Text(
                    text = script,
                    style = peldetiaScript.copy(fontSize = (size.value * 0.5f).sp),
                    color = PeldetiaTheme.colors.berry,
                )
            }
            else -> {
                Icon(
                    imageVector = PeldetiaIcons.Profile,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = PeldetiaTheme.colors.berry.copy(alpha = 0.75f),
                )
            }
        }
    }
}

/** Decode [uri] downsampled so its smaller side is roughly [targetPx]; null on any failure. */
private fun decodeAvatar(context: Context, uri: String, targetPx: Int): ImageBitmap? {
    return runCatching {
        val u = Uri.parse(uri)
        // This pass reads only the width and height, not the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The side is held at 1 or more so the loop condition can become false.
        val side = targetPx.coerceAtLeast(1)
        // The sample doubles while halving again still leaves both sides at or above the target.
        // For 4000x3000 with a target of 300, this gives sample 8 (500x375), since 16 would make
        // 250x187.
        while (bounds.outWidth / (sample * 2) >= side && bounds.outHeight / (sample * 2) >= side) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened for the real decode. Any exception in either pass becomes null
        // through runCatching.
        context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?.asImageBitmap()
    }.getOrNull()
}
