/*
 * The app-wide press feedback: while a clickable is pressed, a translucent wash of one colour lies
 * over it. The wash fades in and out, or under Reduce Motion simply appears and disappears.
 */
package com.peldetia.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Press indication drawing [pulseColor] over the pressed content; [reduceMotion] drops the fade.
 */
class PeldetiaPressIndication(
    private val pulseColor: Color,
    private val reduceMotion: Boolean,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressWashNode(interactionSource, pulseColor, reduceMotion)

    override fun equals(other: Any?): Boolean =
        other is PeldetiaPressIndication && other.pulseColor == pulseColor && other.reduceMotion == reduceMotion

    override fun hashCode(): Int = 31 * pulseColor.hashCode() + reduceMotion.hashCode()
}

private class PressWashNode(
    private val interactionSource: InteractionSource,
    private val color: Color,
    private val reduceMotion: Boolean,
) : Modifier.Node(), DrawModifierNode {
    private val wash = Animatable(0f)

    override fun onAttach() {
        coroutineScope.launch {
            // Several presses can overlap (multi-touch); the wash stays while any is held.
            val held = mutableListOf<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> held += interaction
                    is PressInteraction.Release -> held -= interaction.press
                    is PressInteraction.Cancel -> held -= interaction.press
                }
                val target = if (held.isEmpty()) 0f else 1f
                launch {
                    wash.animateTo(target, if (reduceMotion) snap() else tween(if (target == 1f) 90 else 220)) {
                        invalidateDraw()
                    }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        if (wash.value > 0f) drawRect(color, alpha = color.alpha * wash.value)
    }
}
