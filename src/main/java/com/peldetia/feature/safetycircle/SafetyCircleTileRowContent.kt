/*
 * Chooses one of two row tiles from the joined flag, which is fixed at construction, so a change
 * of state needs a new instance.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.components.PeldetiaTile

// Shows the joined-circle tile when the user is in a circle, otherwise the sign-in tile.
internal class SafetyCircleTileRowContent(
    private val joined: Boolean,
    private val onOpenJoinedCircle: () -> Unit,
    private val onSignIn: () -> Unit,
) {
    /**
     * Because it is a RowScope extension, it must be called inside a Row, which is what makes
     * Modifier.weight available.
     */
    @Composable
    fun RowScope.Content() {
        if (joined) {
            // Both branches use weight(1f), so either tile takes the same share of the row.
            PeldetiaTile(
                PeldetiaLineIcons.People,
                "A circle you're in",
                "Check in with them, or leave.",
                onOpenJoinedCircle,
                Modifier.weight(1f)
            )
        } else {
            SignInTile(
                onSignIn,
                Modifier.weight(1f)
            )
        }
    }
}
