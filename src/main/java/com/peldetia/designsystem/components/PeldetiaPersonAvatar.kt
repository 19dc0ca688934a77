/*
 * Draws a person's monogram avatar: their initials on a disc of their tint. Each person keeps one
 * tint, picked from a short list of palette colours by their position in the list of contacts.
 */
package com.peldetia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaColors
import com.peldetia.designsystem.PeldetiaTypography

private val PERSON_TINTS = listOf(
    PeldetiaColors.berry,
    PeldetiaColors.idlePrimary,
    PeldetiaColors.online,
    PeldetiaColors.petalDeep,
    PeldetiaColors.roseDeep,
    PeldetiaColors.taupe,
)

/** The tint of the person at [index]; the list repeats for the seventh person on. */
fun peldetiaPersonTint(index: Int): Color = PERSON_TINTS[Math.floorMod(index, PERSON_TINTS.size)]

/**
 * The initials of the first two words of [name] in white on a [color] disc. The name is spoken
 * next to the avatar, so the avatar itself is hidden from accessibility services.
 */
@Composable
fun PeldetiaPersonAvatar(name: String, color: Color, size: Dp = 50.dp, modifier: Modifier = Modifier) {
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(
        modifier = modifier.size(size).background(color, CircleShape).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = Color.White,
            style = PeldetiaTypography.label.copy(fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
