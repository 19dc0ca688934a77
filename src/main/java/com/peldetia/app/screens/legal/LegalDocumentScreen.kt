/*
 * Lays out a legal page inside the shared settings scaffold, which supplies the title bar and back
 * action. The summary and date go into a bordered card, then sections and their paragraphs follow
 * in list order with fixed spacing. The screen keeps no state, so each recomposition re-reads the
 * document it is given.
 */
package com.peldetia.app.screens.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.peldetia.app.screens.settings.SettingsScaffold
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

/** Units: the card's rounded-corner radius, the gap before a section heading, and the gap
 *  above each of a section's paragraphs. */
private val CARD_CORNER = 20.dp
private val SECTION_GAP = 22.dp
private val PARAGRAPH_GAP = 8.dp

/**
 * Renders a [LegalDocument] on the shared [SettingsScaffold]: the summary and
 * last-updated date in a soft-blush card, then each section as a heading plus its paragraphs.
 */
@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes to the scaffold, not the card. In the card, clipping comes before
    // the background so the blush wash follows the same rounded shape as the border.
    SettingsScaffold(title = document.title, onBack = onBack, modifier = modifier) {
        // Summary card — softer blush wash with a hairline shell edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CARD_CORNER))
                .background(PeldetiaTheme.colors.blush.copy(alpha = 0.60f))
                .border(1.dp, PeldetiaTheme.colors.shellEdge, RoundedCornerShape(CARD_CORNER))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = document.summary,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.body,
            )
            // The date is shown exactly as given, with no parsing or formatting, so callers must
            // pass it ready to display.
            Text(
                text = "Last updated ${document.lastUpdated}",
                modifier = Modifier.padding(top = 8.dp),
                color = PeldetiaTheme.colors.taupe,
                style = PeldetiaTypography.chatStatus,
            )
        }

        // Sections — heading + supporting paragraphs.
        for (section in document.sections) {
            // The gap comes before every heading, including the first, so it also separates the
            // card from the first section. An empty sections list leaves the card on its own.
            Spacer(modifier = Modifier.height(SECTION_GAP))
            Text(
                text = section.heading,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.settingsRow,
            )
            // A section with no paragraphs shows only its heading. Each paragraph has its own top
            // padding, so the first one sits PARAGRAPH_GAP below the heading.
            for (paragraph in section.paragraphs) {
                Text(
                    text = paragraph,
                    modifier = Modifier.padding(top = PARAGRAPH_GAP),
                    color = PeldetiaTheme.colors.taupe,
                    style = PeldetiaTypography.chatStatus,
                )
            }
        }
    }
}
