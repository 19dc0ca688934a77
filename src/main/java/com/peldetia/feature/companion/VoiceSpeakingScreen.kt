/*
 * The voice turn's answer screen: Peldetia's pose, the reply text under a title that says whether
 * it was spoken aloud or only shown, and a stop button. With showScreensaverIdle she rests in her
 * idle pose instead of the speaking one.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

/** Peldetia's reply [text]; [spokenAloud] false means it is shown only. [onStop] leaves. */
@Composable
fun VoiceSpeakingScreen(
    text: String,
    spokenAloud: Boolean,
    showScreensaverIdle: Boolean,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PeldetiaPageBackdrop(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PeldetiaMascot(
                action = if (showScreensaverIdle) PeldetiaAction.Idle else PeldetiaAction.Speaking,
                modifier = Modifier.weight(0.8f).fillMaxWidth(),
            )
            Text(
                text = if (spokenAloud) "Peldetia says" else "Peldetia's answer",
                style = PeldetiaTypography.voiceTitle,
                color = PeldetiaTheme.colors.cocoaInk,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp),
            )
            // A long reply scrolls inside its share of the height.
            Text(
                text = text,
                style = PeldetiaTypography.voiceSubtitle,
                color = PeldetiaTheme.colors.cocoaInk,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).padding(vertical = 12.dp).verticalScroll(rememberScrollState()),
            )
            PeldetiaSecondaryButton(text = if (spokenAloud) "Stop" else "Done", onClick = onStop, modifier = Modifier.fillMaxWidth())
        }
    }
}
