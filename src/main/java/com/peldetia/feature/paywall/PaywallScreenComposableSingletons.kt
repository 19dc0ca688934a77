/*
 * Builds two composable content blocks for the paywall: a column of four feature rows separated by
 * dividers, and a decorative ring sized from the available width. The ring block first draws a
 * dashed circle on a canvas, with a heart and eight rays at its center. It then places flowers and
 * portrait images, with their positions computed from RING_ANGLES through onCircle. Box draws its
 * children in order, so the canvas sits beneath the flowers and the flowers sit beneath the
 * portraits.
 */
package com.peldetia.feature.paywall

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.peldetiaElevation

internal object PaywallScreenComposableSingletons {
    /**
     * A PlusDivider comes only between rows, giving three dividers and none after the last row.
     * Only the last two rows pass a badge.
     */
    val PlusFeatures: @Composable (ColumnScope.() -> Unit) = {
        PlusRow(
            icon = PeldetiaIcons.chat,
            title = "\"I'm OK\" check-ins",
            description = "Know they're safe, with just a tap.",
        )
        PlusDivider()
        PlusRow(
            icon = PeldetiaIcons.settingsActivity,
            title = "Last check-in",
            description = "See when each of them last checked in.",
        )
        PlusDivider()
        PlusRow(
            icon = PeldetiaIcons.location,
            title = "Location sharing",
            description = "Know where they are, when they allow it.",
            badge = "Coming soon",
        )
        PlusDivider()
        PlusRow(
            icon = PeldetiaIcons.liveMap,
            title = "Live map",
            description = "See them on a map in real time.",
            badge = "Coming soon",
        )
    }

    /**
     * Worked example: with maxWidth 300.dp and a larger RING_MAX_SIZE, ringSize is 246.dp,
     * portraitSize is 73.8.dp and ringRadius is 86.1.dp. A portrait centered on the circle then
     * reaches exactly the box edge, because the radius plus half a portrait always equals half of
     * ringSize.
     */
    val PortraitRing: @Composable (BoxWithConstraintsScope.() -> Unit) = {
        val ringSize = minOf(maxWidth * 0.82f, RING_MAX_SIZE)
        val portraitSize = ringSize * 0.3f
        val ringRadius = (ringSize - portraitSize) / 2
        val berry = PeldetiaTheme.colors.berry
        val rose = PeldetiaTheme.colors.rose

        Box(modifier = Modifier.size(ringSize)) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The dashed circle is centered on the canvas and uses ringRadius. Its pattern is
                // 7px dashes and 9px gaps in raw pixels, so the dashes do not scale with density.
                drawCircle(
                    color = berry.copy(alpha = 0.30f),
                    radius = ringRadius.toPx(),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(7f, 9f),
                        ),
                    ),
                )

                // Heart outline in the middle of the ring, with short rays around it.
                val centerPoint = center
                // The heart keeps a fixed 30.dp size and does not grow or shrink with the ring.
                val heartSize = 30.dp.toPx()
                val heart = Path()
                // The path starts at the bottom tip, 0.42 of heartSize below center, which is
                // 12.6.dp for a 30.dp heart.
                heart.moveTo(centerPoint.x, centerPoint.y + heartSize * 0.42f)
                // The left lobe bulges up and to the left and ends at the top notch, 0.28 of
                // heartSize above center.
                heart.cubicTo(
                    centerPoint.x - heartSize * 0.62f, centerPoint.y - heartSize * 0.02f,
                    centerPoint.x - heartSize * 0.4f, centerPoint.y - heartSize * 0.62f,
                    centerPoint.x, centerPoint.y - heartSize * 0.28f,
                )
                // The right lobe mirrors the left lobe's x offsets and ends back at the starting
                // tip, so close adds no visible segment.
                heart.cubicTo(
                    centerPoint.x + heartSize * 0.4f, centerPoint.y - heartSize * 0.62f,
                    centerPoint.x + heartSize * 0.62f, centerPoint.y - heartSize * 0.02f,
                    centerPoint.x, centerPoint.y + heartSize * 0.42f,
                )
                heart.close()
                drawPath(
                    path = heart,
                    color = berry,
                    style = Stroke(width = 2.dp.toPx()),
                )

                // Rays step by 45 degrees from -90 degrees, which points straight up because
                // canvas y grows downward. For a 30.dp heart, each ray spans from 25.5.dp to
                // 31.5.dp from center, which leaves the heart clear.
                for (i in 0 until 8) {
                    val rayAngle = Math.toRadians((i * 45 - 90).toDouble())
                    val cos = Math.cos(rayAngle).toFloat()
                    val sin = Math.sin(rayAngle).toFloat()
                    val inner = heartSize * 0.85f
                    val outer = heartSize * 1.05f
                    drawLine(
                        color = berry.copy(alpha = 0.55f),
                        start = Offset(centerPoint.x + cos * inner, centerPoint.y + inner * sin),
                        end = Offset(centerPoint.x + cos * outer, centerPoint.y + sin * outer),
                        strokeWidth = 1.8.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }

            // Each flower gets its ring angle shifted by 36 degrees. Its 16.dp item size matches
            // the size modifier that follows it.
            RING_ANGLES.forEach { angle ->
                PeldetiaFlower(
                    color = rose.copy(alpha = 0.85f),
                    filled = true,
                    modifier = Modifier
                        .onCircle(angle + 36f, ringRadius, ringSize, 16.dp)
                        .size(16.dp),
                )
            }

            // zip pairs portraits with angles by index and stops at the shorter list, so extra
            // entries in either list are dropped. The size is set first, so the elevation, clip,
            // background and border all use the same circle. Crop fills that circle fully.
            PORTRAITS.zip(RING_ANGLES).forEach { (portrait, angle) ->
                Image(
                    painter = painterResource(portrait),
                    contentDescription = null,
                    modifier = Modifier
                        .onCircle(
                            angleDegrees = angle.toFloat(),
                            ringRadius = ringRadius,
                            ringSize = ringSize,
                            itemSize = portraitSize,
                        )
                        .size(portraitSize)
                        .peldetiaElevation(6.dp, CircleShape)
                        .clip(CircleShape)
                        .background(PeldetiaTheme.colors.blush)
                        .border(3.dp, PeldetiaTheme.colors.shell, CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
