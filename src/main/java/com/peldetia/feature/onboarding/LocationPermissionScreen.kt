/*
 * Shows an onboarding page that explains location use and picks the title, subtitle, optional
 * blocked notice and primary button from the given permission state. Two booleans are derived from
 * the state on each recomposition and drive every branch below. The caller owns the state and
 * decides what each callback does. Skipping and continuing both call onContinue, so they lead to
 * the same next step.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.peldetia.core.permissions.PermissionState
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaPrimaryButton

/**
 * Radius used only by the clip of the blocked-location notice.
 */
private val NOTICE_CORNER = 16.dp

/**
 * Onboarding location explainer.
 *
 * - [PermissionState.Granted]: "Continue", no decline affordance.
 * - [PermissionState.PermanentlyDenied]: inline notice + "Open Settings"; the
 *   request is no longer offered.
 * - everything else: "Allow location" / a quiet "Maybe later" text link.
 *
 * Stateless: state in, events out.
 */
@Composable
fun LocationPermissionScreen(
  state: PermissionState,
  onRequestPermission: () -> Unit,
  onOpenSettings: () -> Unit,
  onContinue: () -> Unit,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Both flags come from equality checks against two distinct values, so at most one is true. Any
  // other state leaves both false and gets the request path.
  val granted = state == PermissionState.Granted
  val permanentlyDenied = state == PermissionState.PermanentlyDenied

  OnboardingPage(
    onBack = onBack,
    modifier = modifier,
  ) {
    Spacer(Modifier.height(PeldetiaSpacing.md))
    OnboardingHero(
      icon = PeldetiaIcons.heroLocation,
      modifier = Modifier.align(Alignment.CenterHorizontally),
    )
    Spacer(Modifier.height(PeldetiaSpacing.lg))

    // The "\n" forces a line break inside the ungranted title.
    OnboardingTitle(
      text = if (granted) "Location access is on" else "Let Peldetia\nfind you.",
    )
    OnboardingSubtitle(
      text = if (granted) {
        "Peldetia can share where you are when an emergency starts."
      } else {
        "In an emergency, your location tells your Family & Friends, and any station Peldetia " +
          "texts, where you are."
      },
    )
    Spacer(Modifier.height(PeldetiaSpacing.xl))

    OnboardingInfoCard(
      icon = PeldetiaIcons.location,
      title = "Find nearby help",
      detail = "Your location helps us find nearby emergency services.",
    )
    Spacer(Modifier.height(PeldetiaSpacing.sm))
    OnboardingInfoCard(
      icon = PeldetiaIcons.circleSelected,
      title = "Keep your circle close",
      detail = "Share your location with your Safety Circle.",
    )

    // The notice appears only when the system will no longer show the request, which explains why
    // the primary button switches to Settings.
    if (permanentlyDenied) {
      Spacer(Modifier.height(PeldetiaSpacing.md))
      // Clip comes before background so the fill takes the rounded shape, and padding comes after
      // background so the shell colour also covers the padded area.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(NOTICE_CORNER))
          .background(PeldetiaTheme.colors.shell)
          .padding(PeldetiaSpacing.md),
      ) {
        Text(
          text = "Location is currently blocked for Peldetia, so we can't ask again from here. " +
            "You can turn it on in Settings. Without it, an emergency still starts and still " +
            "opens your dialer with 911. We just cannot share where you are.",
          style = PeldetiaTypography.label,
          color = PeldetiaTheme.colors.colorStatusPending,
        )
      }
    }

    Spacer(Modifier.height(PeldetiaSpacing.xl))

    // Granted is checked first, though the flags can't both be true.
    when {
      granted ->
        PeldetiaPrimaryButton(
          text = "Continue",
          onClick = onContinue,
          icon = PeldetiaIcons.arrowForward,
        )
      permanentlyDenied ->
        PeldetiaPrimaryButton(text = "Open Settings", onClick = onOpenSettings)
      else ->
        PeldetiaPrimaryButton(
          text = "Allow location",
          onClick = onRequestPermission,
          icon = PeldetiaIcons.arrowForward,
        )
    }
    // Also shown in the permanently denied case, so the user can move on without visiting
    // Settings. It calls the same onContinue as the granted button.
    if (!granted) OnboardingTextLink(text = "Maybe later", onClick = onContinue)

    Spacer(Modifier.height(PeldetiaSpacing.xl))
  }
}
