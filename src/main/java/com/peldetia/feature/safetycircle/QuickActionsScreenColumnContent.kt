/*
 * Lays out the quick-action ring with a centered hint line under it, and wires the ring's taps to
 * state holders the caller owns. Tapping share location turns sharingLocation on, clears any
 * earlier result message, and runs the suspend share call in the given scope. When that call
 * returns false, a failure message is stored for the caller to display. Tapping find nearby clears
 * the map-app message and sets choosingPlace, so whatever reads that state can open the place
 * picker. SOS and family-and-friends taps pass straight through.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action ring with its hint line underneath.
 */
@Composable
internal fun QuickActionsScreenColumnContent(
    onCallSos: () -> Unit,
    scope: CoroutineScope,
    onShareLocation: suspend () -> Boolean,
    onOpenFamilyFriends: () -> Unit,
    sharingLocationState: MutableState<Boolean>,
    shareResultMessageState: MutableState<String?>,
    noMapAppMessageState: MutableState<String?>,
    choosingPlaceState: MutableState<Boolean>,
) {
  // These delegates read and write the caller's MutableState objects, so any change made here also
  // recomposes everything else that observes the same holders.
  var sharingLocation by sharingLocationState
  var shareResultMessage by shareResultMessageState
  var noMapAppMessage by noMapAppMessageState
  var choosingPlace by choosingPlaceState
  Column(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    ActionRing(
        sharingLocation = sharingLocation,
        onCallSos = onCallSos,
        onShareLocation = {
          // Taps while a share is still running are ignored.
          if (!sharingLocation) {
            sharingLocation = true
            shareResultMessage = null
            scope.launch {
              val shared = onShareLocation()
              // The flag is reset before the result is checked, so the ring becomes tappable again
              // after both success and failure.
              sharingLocation = false
              if (!shared) {
                shareResultMessage =
                    "Could not find your location. Check that location access is on for Peldetia, then try again."
              }
            }
          }
        },
        onFindHelp = {
          noMapAppMessage = null
          choosingPlace = true
        },
        onOpenCircle = onOpenFamilyFriends,
    )
    Text(
      text = "Call 911 opens your dialer with 911 ready. You press Call.",
      modifier = Modifier.padding(top = 10.dp),
      color = PeldetiaTheme.colors.taupe,
      textAlign = TextAlign.Center,
      style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
    )
  }
}
