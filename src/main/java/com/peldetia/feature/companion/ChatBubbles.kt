/*
 * Draws the two chat bubbles shared by the live chat and the saved-conversation transcript:
 * Peldetia's reply on the start side, with the nearby-places card under it when the turn carries
 * one, and the person's message on the end side. Each bubble has an optional time line below it.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldetia.core.ai.NearbyPlacesCard
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaAvatar

/** Widest a bubble may grow, so a long line wraps instead of reaching the far edge. */
private val BUBBLE_MAX_WIDTH = 300.dp

/**
 * Peldetia's reply: avatar, bubble and [time]. [sameSpeaker] tucks the bubble closer to the turn
 * above it; [places] adds the nearby-places card under the text.
 */
@Composable
fun PeldetiaMessage(
    text: String,
    time: String?,
    modifier: Modifier = Modifier,
    sameSpeaker: Boolean = false,
    places: NearbyPlacesCard? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = if (sameSpeaker) 2.dp else 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PeldetiaAvatar(size = 32.dp)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            val shape = RoundedCornerShape(topStart = 6.dp, topEnd = 20.dp, bottomEnd = 20.dp, bottomStart = 20.dp)
            Column(
                modifier = Modifier
                    .widthIn(max = BUBBLE_MAX_WIDTH)
                    .clip(shape)
                    .background(PeldetiaTheme.colors.bubblePeldetia)
                    .border(1.dp, PeldetiaTheme.colors.bubblePeldetiaEdge, shape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(text = text, style = PeldetiaTypography.bubble, color = PeldetiaTheme.colors.cocoaInk)
                if (places != null) NearbyPlacesList(places)
            }
            if (time != null) {
                Text(
                    text = time,
                    style = PeldetiaTypography.messageTime,
                    color = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                )
            }
        }
    }
}

/**
 * The person's message on the end side. [answered] marks it answered (Peldetia's reply follows
 * it); [synced] shows it is saved to the account rather than only on this phone.
 */
@Composable
fun UserMessage(
    text: String,
    time: String?,
    modifier: Modifier = Modifier,
    answered: Boolean = false,
    synced: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth().padding(top = 8.dp), horizontalAlignment = Alignment.End) {
        val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 6.dp, bottomEnd = 20.dp, bottomStart = 20.dp)
        Text(
            text = text,
            style = PeldetiaTypography.bubble,
            color = PeldetiaTheme.colors.cocoaInk,
            modifier = Modifier
                .widthIn(max = BUBBLE_MAX_WIDTH)
                .clip(shape)
                .background(PeldetiaTheme.colors.bubbleUser)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        Row(
            modifier = Modifier.padding(end = 6.dp, top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (time != null) Text(text = time, style = PeldetiaTypography.messageTime, color = PeldetiaTheme.colors.taupe)
            if (answered) {
                Icon(
                    imageVector = PeldetiaIcons.confirmed,
                    contentDescription = "Answered",
                    modifier = Modifier.size(12.dp),
                    tint = PeldetiaTheme.colors.colorStatusConfirmed,
                )
            }
            if (synced) {
                Icon(
                    imageVector = PeldetiaIcons.syncedToAccount,
                    contentDescription = "Saved to your account",
                    modifier = Modifier.size(12.dp),
                    tint = PeldetiaTheme.colors.colorStatusConfirmed,
                )
            }
        }
    }
}

/** The nearest places, each opening its directions, then a link to search for more. */
@Composable
private fun NearbyPlacesList(card: NearbyPlacesCard) {
    // Read during composition; the click lambdas below only use it.
    val uri = LocalUriHandler.current
    Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = card.kind.plural,
            style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
            color = PeldetiaTheme.colors.berry,
        )
        card.places.forEach { place ->
            // For example, 850 m reads "850 m" and 2,340 m reads "2.3 km".
            val distance = if (place.distanceMeters < 1000) "${place.distanceMeters} m"
            else "%.1f km".format(place.distanceMeters / 1000.0)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button) { uri.openUri(place.directionsUrl) }
                    .semantics(mergeDescendants = true) { contentDescription = "Directions to ${place.name}, $distance" }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PeldetiaIcons.location, contentDescription = null, modifier = Modifier.size(16.dp), tint = PeldetiaTheme.colors.berry)
                Text(
                    text = place.name,
                    style = PeldetiaTypography.chatStatus,
                    color = PeldetiaTheme.colors.cocoaInk,
                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                )
                Text(text = distance, style = PeldetiaTypography.messageTime, color = PeldetiaTheme.colors.taupe)
            }
        }
        Text(
            text = "See more on the map",
            style = PeldetiaTypography.chatStatus.copy(fontWeight = FontWeight.SemiBold),
            color = PeldetiaTheme.colors.berry,
            modifier = Modifier.clickable(role = Role.Button) { uri.openUri(card.searchUrl) },
        )
    }
}
