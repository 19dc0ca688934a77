/*
 * Returns the item content as a lambda on LazyItemScope rather than as a composable, because
 * animateItem is only available in that scope. Padding comes before animateContentSize in the
 * chain, so the resize animation covers only the card's inner area. The 16dp bottom gap stays
 * fixed outside it.
 */
package com.peldetia.feature.companion

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.designsystem.components.PeldetiaSoftCard

// List item holding the conversation rows card; it fades, moves and resizes with the row motion specs.
internal fun conversationRowItemContent(
	rowMotion: ListItemMotion,
	rows: List<ConversationEntity>,
	onOpen: (String) -> Unit,
	onConversationActions: (String) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    PeldetiaSoftCard(
        modifier = Modifier
            .animateItem(
                fadeInSpec = rowMotion.fadeIn,
                placementSpec = rowMotion.placement,
                fadeOutSpec = rowMotion.fadeOut
            )
            .padding(bottom = 16.dp)
            .animateContentSize(rowMotion.resize)
    ) {
        // Rows and both callbacks are passed through unchanged. The card's size animation follows
        // whatever height this content measures.
        ConversationRowsCardContent(
            rows = rows,
            onOpen = onOpen,
            onConversationActions = onConversationActions
        )
    }
}
