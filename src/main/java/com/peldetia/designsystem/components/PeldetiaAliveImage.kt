/*
 * Animates a still portrait by warping it through a pose-driven vertex mesh. On each draw,
 * PeldetiaAliveImage reads the current pose, gets the bitmap from frame, and fits or covers it into
 * the canvas. peldetiaMesh calls peldetiaDeform once per vertex to fill a reused array in source-pixel
 * coordinates, and the canvas transform scales that array into place. An optional overlay, such as
 * the blink from rememberPeldetiaBlink, has its four corners moved by the same peldetiaDeform, so it
 * stays attached to the warped image.
 */
package com.peldetia.designsystem.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * Rises are fractions of image height per unit of breath or bob; LEAN_SCALE is the size gain per
 * unit of lean.
 */
private const val BREATH_RISE = 0.004f
private const val BOB_RISE = 0.004f
private const val LEAN_SCALE = 0.012f

/**
 * Cells per side: 24 gives 25 x 25 = 625 vertices, so 1250 floats.
 */
const val PELDETIA_MESH = 24

/**
 * Fills [out] with the deformed vertex grid of (PELDETIA_MESH + 1) x (PELDETIA_MESH + 1)
 * points, as x/y pairs row by row, ready for drawBitmapMesh.
 */
fun peldetiaMesh(width: Float, height: Float, rig: PeldetiaRig, pose: PeldetiaLifePose, out: FloatArray) {
    // i steps by 2 per vertex in row-major order, so out must hold at least (PELDETIA_MESH + 1)^2 * 2
    // floats.
    var i = 0
    for (row in 0..PELDETIA_MESH) {
        val y0 = row * height / PELDETIA_MESH
        for (col in 0..PELDETIA_MESH) {
            peldetiaDeform(width, height, rig, pose, col * width / PELDETIA_MESH, y0, out, i)
            i += 2
        }
    }
}

private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
    // The clamp makes the curve flat outside the edges: with edges 0.4 and 0.6, x = 0.5 gives t =
    // 0.5 and returns 0.5.
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/**
 * Moves the image point ([x0], [y0]) by the pose and writes the result to
 * [out] at [index] and [index] + 1.
 */
fun peldetiaDeform(
    width: Float,
    height: Float,
    rig: PeldetiaRig,
    pose: PeldetiaLifePose,
    x0: Float,
    y0: Float,
    out: FloatArray,
    index: Int,
) {
    val neckX = rig.neckX * width
    val neckY = rig.neckY * height
    val pinned = rig.pinned * height
    // Breath counts at half its rise: breath 1, bob 0 and height 1000 lift by 2 px.
    val liftY = (pose.breath * (BREATH_RISE * 0.5f) + pose.bob * BOB_RISE) * height
    // Rotation fades out between the head bottom and the shoulders bottom,
    // blending from the head tilt to the hair tilt across that band.
    val above = 1f - smoothstep(rig.headBottom, rig.shouldersBottom, y0 / height)
    val arms = smoothstep(rig.headBottom, rig.shouldersBottom, y0 / height)
    // Inside the head band, tilt is headTiltDeg; at the shoulders bottom it is 0; halfway, arms
    // and above are both 0.5, giving (head + hair) / 2 * 0.5.
    val tilt = ((pose.headTiltDeg * (1f - arms) + pose.hairTiltDeg * arms) * above).toDouble()
    val radians = Math.toRadians(tilt)
    val cos = kotlin.math.cos(radians).toFloat()
    val sin = kotlin.math.sin(radians).toFloat()
    // 1 at and above the chest top, 0 at the pinned row and below.
    val deep = 1f - ((y0 / height - rig.chestTop) / (rig.pinned - rig.chestTop)).coerceIn(0f, 1f)
    val dx = x0 - neckX
    val dy = y0 - neckY
    // Lean only enlarges rows where deep > 0: lean 1 and deep 1 give scale 1.012.
    val scale = pose.lean * LEAN_SCALE * deep + 1f
    // The point is rotated about the neck, then scaled away from the neck column, which therefore
    // stays fixed horizontally.
    out[index] = neckX + (neckX + dx * cos - dy * sin - neckX) * scale
    // Vertical scaling is anchored on the pinned row and the lift is multiplied by deep, so rows
    // at or below pinned get neither.
    out[index + 1] = pinned + (neckY + dx * sin + dy * cos - pinned) * scale - liftY * deep
}

/**
 * The blink as a pose input: returns the half-closed or closed overlay for
 * the pose's eyes, or null while they are open.
 */
@Composable
fun rememberPeldetiaBlink(halfResId: Int, closedResId: Int, left: Int, top: Int): (PeldetiaLifePose) -> PeldetiaOverlay? {
    val half = PeldetiaOverlay(ImageBitmap.imageResource(halfResId), left, top)
    val closed = PeldetiaOverlay(ImageBitmap.imageResource(closedResId), left, top)
    // The lambda is rebuilt only when either bitmap instance changes; both overlays use the same
    // left/top in source pixels.
    return remember(half.bitmap, closed.bitmap) {
        {
            when (it.eyes) {
                PeldetiaEyes.Open -> null
                PeldetiaEyes.Half -> half
                PeldetiaEyes.Closed -> closed
            }
        }
    }
}

/**
 * Draws the frame for the current pose as a deformed mesh. Without
 * [framedRect] the image is fitted inside the canvas and placed by
 * [alignment]; with it, that rectangle covers the canvas, centered, and
 * the drawing is clipped to the canvas.
 */
@Composable
fun PeldetiaAliveImage(
    frame: (PeldetiaLifePose) -> ImageBitmap,
    rig: PeldetiaRig,
    life: State<PeldetiaLifePose>,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.BottomCenter,
    framedRect: IntRect? = null,
    overlay: (PeldetiaLifePose) -> PeldetiaOverlay? = { null },
) {
    // Allocated once and overwritten on every draw.
    val points = remember { FloatArray((PELDETIA_MESH + 1) * (PELDETIA_MESH + 1) * 2) }
    // Four corners of the overlay's 1x1 mesh.
    val overlayPoints = remember { FloatArray(8) }
    val pen = remember {
        // Bitmap filtering smooths sampling where the mesh stretches or shrinks the image.
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    }
    Canvas(modifier = modifier) {
        // Reading the state inside the draw block makes pose changes trigger a redraw.
        val pose = life.value
        val source = frame(pose)
        val sourceWidth = source.width.toFloat()
        val sourceHeight = source.height.toFloat()
        val fit: Float
        val originX: Float
        val originY: Float
        if (framedRect == null) {
            // Fit example: a 300x600 canvas and a 600x900 source give min(0.5, 0.667) = 0.5,
            // painted 300x450, which BottomCenter offsets to (0, 150).
            fit = minOf(size.width / sourceWidth, size.height / sourceHeight)
            val painted = IntSize(
                (sourceWidth * fit).roundToInt(),
                (sourceHeight * fit).roundToInt(),
            )
            val offset = alignment.align(
                painted,
                IntSize(size.width.roundToInt(), size.height.roundToInt()),
                LayoutDirection.Ltr,
            )
            originX = offset.x.toFloat()
            originY = offset.y.toFloat()
        } else {
            // Cover example: a 400x400 canvas and a 200x100 rect at (100, 50) give fit = max(2, 4)
            // = 4, so the center (200, 100) maps to (800, 400) and the origin is (-600, -200).
            fit = maxOf(size.width / framedRect.width, size.height / framedRect.height)
            originX = size.width / 2f - (framedRect.left + framedRect.width / 2f) * fit
            originY = size.height / 2f - (framedRect.top + framedRect.height / 2f) * fit
        }

        // The mesh stays in source pixels; the translate and scale below map it onto the canvas.
        peldetiaMesh(sourceWidth, sourceHeight, rig, pose, points)
        val canvas = drawContext.canvas.nativeCanvas
        canvas.save()
        // Clipping is needed only when covering, because the scaled image then spills past the
        // canvas.
        if (framedRect != null) canvas.clipRect(0f, 0f, size.width, size.height)
        canvas.translate(originX, originY)
        canvas.scale(fit, fit)
        // No vertex or color offsets and no colors: one entry per vertex from the start of points.
        canvas.drawBitmapMesh(
            source.asAndroidBitmap(),
            PELDETIA_MESH,
            PELDETIA_MESH,
            points,
            0,
            null,
            0,
            pen,
        )
        overlay(pose)?.let { blink ->
            val left = blink.left.toFloat()
            val top = blink.top.toFloat()
            val right = left + blink.bitmap.width
            val bottom = top + blink.bitmap.height
            // Corners follow row-major order, top-left, top-right, bottom-left, bottom-right, as a
            // 1x1 mesh requires.
            peldetiaDeform(sourceWidth, sourceHeight, rig, pose, left, top, overlayPoints, 0)
            peldetiaDeform(sourceWidth, sourceHeight, rig, pose, right, top, overlayPoints, 2)
            peldetiaDeform(sourceWidth, sourceHeight, rig, pose, left, bottom, overlayPoints, 4)
            peldetiaDeform(sourceWidth, sourceHeight, rig, pose, right, bottom, overlayPoints, 6)
            canvas.drawBitmapMesh(blink.bitmap.asAndroidBitmap(), 1, 1, overlayPoints, 0, null, 0, pen)
        }
        // Drops the clip and transform so later drawing on this canvas is unaffected.
        canvas.restore()
    }
}
