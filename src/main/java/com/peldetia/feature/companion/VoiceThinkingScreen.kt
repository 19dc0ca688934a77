/*
 * The voice turn's middle screen while Peldetia works out a reply: her thinking pose, a title and
 * a line that says whether the reply comes from the smart assistant or from the phone, and a stop
 * button.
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
import com.peldetia.designsystem.components.PeldetiaSecondaryButton

/** Peldetia is thinking about what was heard; [onStop] ends the turn. */
@Composable
fun VoiceThinkingScreen(
    companionAiAvailable: Boolean,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PeldetiaPageBackdrop(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PeldetiaMascot(action = PeldetiaAction.Processing, modifier = Modifier.weight(1f).fillMaxWidth())
            Text(
                text = "Thinking…",
                style = PeldetiaTypography.voiceTitle,
                color = PeldetiaTheme.colors.cocoaInk,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                text = if (companionAiAvailable) "Finding the right words for you." else "Answering from what I know on this phone.",
                style = PeldetiaTypography.voiceSubtitle,
                color = PeldetiaTheme.colors.taupe,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )
            PeldetiaSecondaryButton(text = "Stop", onClick = onStop, modifier = Modifier.fillMaxWidth())
        }
    }
}
