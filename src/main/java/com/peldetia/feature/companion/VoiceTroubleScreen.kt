/*
 * The voice turn's trouble screen: Peldetia's failed pose, what went wrong for the given reason,
 * and two ways on: try talking again, or go to the chat where help is a tap away.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaAction
import com.peldetia.designsystem.components.PeldetiaMascot
import com.peldetia.designsystem.components.PeldetiaPageBackdrop
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import com.peldetia.designsystem.components.PeldetiaSecondaryButton

/** Something kept the voice turn from answering, for [reason]. */
@Composable
fun VoiceTroubleScreen(
    reason: TroubleReason,
    onRetryVoice: () -> Unit,
    onEmergency: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when is used as a value and has no else branch, so it compiles only while it covers
    // every TroubleReason case; a new reason must get its own title and detail here. The pair is
    // destructured into the headline and the smaller line under it.
    val (title, detail) = when (reason) {
        TroubleReason.Offline -> "You're offline" to
            "I can't reach the internet right now. I can still answer simple questions in the chat, and SOS always works."
        // A blocked reply asks the person to ask another way, because the same words may lead to
        // the same stopped answer.
        TroubleReason.ReplyBlocked -> "I stopped that answer" to
            "It wasn't something I could say for sure. Try asking another way."
        TroubleReason.AssistantUnavailable -> "I couldn't answer" to
            "Something went wrong on my side. Try again, or type to me instead."
    }
    // The mascot, the two texts and the two buttons sit in one column that fills the screen.
    // Insets are applied before the 24.dp padding, so the content stays clear of the status and
    // navigation bars.
    PeldetiaPageBackdrop(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the mascot has a weight. The texts and buttons are measured first, and the
            // mascot takes whatever height is left, which pushes the rest to the bottom.
            PeldetiaMascot(action = PeldetiaAction.Failed, modifier = Modifier.weight(1f).fillMaxWidth())
            Text(
                text = title,
                style = PeldetiaTypography.voiceTitle,
                color = PeldetiaTheme.colors.cocoaInk,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            // The bottom padding of 24.dp spaces the detail from the first button, so that button
            // needs no top padding of its own.
            Text(
                text = detail,
                style = PeldetiaTypography.voiceSubtitle,
                color = PeldetiaTheme.colors.taupe,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )
            PeldetiaPrimaryButton(text = "Try talking again", onClick = onRetryVoice, modifier = Modifier.fillMaxWidth())
            // This chat button calls onEmergency, and the caller decides where that leads. Its
            // 12.dp top padding separates it from the retry button above.
            PeldetiaSecondaryButton(text = "Go to the chat", onClick = onEmergency, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        }
    }
}
