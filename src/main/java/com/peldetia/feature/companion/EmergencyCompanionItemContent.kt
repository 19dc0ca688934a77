/*
 * Renders one row of the emergency companion transcript as a lazy-list item lambda. It takes the
 * turn at the given index from items, formats its timestamp if one exists, and wraps a
 * speaker-specific message in a Box that animates placement and fades. That Box also rises in for
 * indices at or after openedWith. Neighbouring turns are read from the transcript state to set
 * each message's flags.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.peldetia.core.ai.CompanionTurn
import com.peldetia.designsystem.components.peldetiaRiseIn
import java.text.DateFormat
import java.util.Date

/**
 * Content of one transcript row in the emergency companion list: the turn's bubble, animated
 * with [messageMotion] and risen in for turns at or after [openedWith].
 */
internal class EmergencyCompanionItemContent(
    private val items: List<CompanionTurn>,
    private val messageMotion: ListItemMotion,
    private val openedWith: Int,
    private val times: State<List<Long>>,
    private val timeFormat: DateFormat,
    private val transcript: State<List<CompanionTurn>>,
) {

    // The times list may be shorter than the transcript; guard the index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // List get throws when index falls outside items.
        val turn = items[index]
        // Reading these State values here makes the row recompose when times change.
        val ts = times.value.getOrNull(index)
        // For example, index 5 with only three times yields a null time rather than a formatted
        // string.
        val time: String? = if (ts == null) null else timeFormat.format(Date(ts))
        Box(
            modifier = with(scope) {
                // animateItem is a LazyItemScope extension, so it needs the item scope as
                // receiver.
                Modifier.animateItem(
                    fadeInSpec = messageMotion.fadeIn,
                    placementSpec = messageMotion.placement,
                    fadeOutSpec = messageMotion.fadeOut,
                )
            }.peldetiaRiseIn(index >= openedWith),
            contentAlignment = Alignment.TopStart,
        ) {
            when (turn.speaker) {
                // At index 0, getOrNull(-1) is null, so the first turn always gets false.
                CompanionTurn.Speaker.PELDETIA -> {
                    // True when there is a previous turn and it is also Peldetia's.
                    val continues = transcript.value.getOrNull(index - 1)
                        ?.let { it.speaker == CompanionTurn.Speaker.PELDETIA } == true
                    PeldetiaMessage(
                        text = turn.text,
                        time = time,
                        sameSpeaker = continues,
                        places = turn.places,
                    )
                }
                // For the last turn, the drop leaves an empty list and the flag is false.
                CompanionTurn.Speaker.USER -> {
                    // True when the next turn is Peldetia's.
                    val nextIsPeldetia = transcript.value.drop(index + 1).firstOrNull()
                        ?.let { it.speaker == CompanionTurn.Speaker.PELDETIA } == true
                    UserMessage(
                        text = turn.text,
                        time = time,
                        answered = nextIsPeldetia,
                    )
                }
            }
        }
    }
}
