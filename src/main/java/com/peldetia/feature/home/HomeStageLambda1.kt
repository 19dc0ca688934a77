/*
 * A DrawScope function object for the stage: it keeps the paths, scale, inset, tint and State
 * holders from construction and hands them all to drawStage whenever invoked.
 */
package com.peldetia.feature.home

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

private class HomeStageLambda1(
    private val scale: Float,
    private val outline: Path,
    private val innerOutline: Path,
    private val middleOutline: Path,
    private val inset: Float,
    private val fill: Path,
    private val tint: Color,
    private val progressState: State<Float>,
    private val alphaState: State<Float>,
    private val phaseState: State<Float>,
    private val sizeState: State<Size>,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The State holders are passed through unread, so this class never takes its own snapshot
        // of progress, alpha, phase or size.
        drawStage(scale, outline, innerOutline, middleOutline, inset, fill, tint, progressState, alphaState, phaseState, sizeState, drawScope)
    }
}
