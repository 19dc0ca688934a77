/*
 * Shows an animated check-in card. The public composable picks slide or fade transitions from the
 * reduce-motion setting and wraps the private Banner. Banner works out everything it shows from
 * the phase and the hour gap: the body text, whether the action buttons appear and whether they
 * are enabled. It sends taps to the three callbacks. Nothing is stored here, so the caller drives
 * the card by changing visible and phase.
 */
package com.peldetia.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled

/**
 * The daily-check-in prompt, voiced by Peldetia: a cream card with a berry top
 * rule and a soft shadow that slides in from the side (or fades, when reduce
 * motion is on).
 *
 * The caller hands this component only a declarative [phase]
 * (idle/sending/done/failed) plus the elapsed gap since the last check-in.
 *
 * Actions:
 *  - "I'm OK" — a solid berry primary button that triggers [onCheckIn].
 *  - "Later" — a quiet taupe text button that triggers [onLater].
 *  - tapping the card body — opens the Family plan via [onOpen].
 *
 * Both buttons are disabled while sending and hidden once the check-in is done.
 * The card is a polite live region so TalkBack announces changes to the ask.
 */
@Composable
fun PeldetiaCheckInToast(
  visible: Boolean,
  phase: PeldetiaCheckInPhase,
  hoursSinceLast: Long?,
  onCheckIn: () -> Unit,
  onLater: () -> Unit,
  onOpen: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Read during composition, so the enter and exit transitions below are chosen from its value
  // each time this recomposes.
  val reduceMotion = rememberIsReduceMotionEnabled()
  AnimatedVisibility(
    visible = visible,
    modifier = modifier,
    enter =
      if (reduceMotion) {
        fadeIn(tween(200))
      } else {
        // The offset is the card's width plus a quarter of it and is positive, so the card starts
        // to the right. A 320 px card, for example, starts 400 px to the right. The spring then
        // settles it into place.
        slideInHorizontally(
          animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow),
          initialOffsetX = { it + it / 4 },
        )
      },
    exit =
      if (reduceMotion) {
        fadeOut(tween(200))
      } else {
        // The exit uses the same width-plus-a-quarter offset, so the card leaves toward the side
        // it came from. It uses an accelerating tween instead of the entry spring.
        slideOutHorizontally(
          animationSpec = tween(durationMillis = 320, easing = FastOutLinearInEasing),
          targetOffsetX = { it + it / 4 },
        )
      },
  ) {
    // During the exit animation AnimatedVisibility keeps this content composed, so the last phase
    // and text stay on screen while the card slides away.
    Banner(
      phase = phase,
      hoursSinceLast = hoursSinceLast,
      onCheckIn = onCheckIn,
      onLater = onLater,
      onOpen = onOpen,
    )
  }
}

@Composable
private fun Banner(
  phase: PeldetiaCheckInPhase,
  hoursSinceLast: Long?,
  onCheckIn: () -> Unit,
  onLater: () -> Unit,
  onOpen: () -> Unit,
) {
  val showActions = phase != PeldetiaCheckInPhase.Done
  val sending = phase == PeldetiaCheckInPhase.Sending

  // Elevation is applied before background and border, so the shadow is drawn around the filled
  // card. The card-level clickable covers the whole body. The buttons have their own clickables,
  // which take taps on them, so pressing a button does not also call onOpen.
  Column(
    modifier =
      Modifier
        .widthIn(min = 320.dp, max = 380.dp)
        .peldetiaElevation(8.dp, RectangleShape)
        .background(PeldetiaTheme.colors.shell)
        .border(width = 1.dp, color = PeldetiaTheme.colors.shellEdge, shape = RectangleShape)
        .clickable(onClickLabel = "Open the Family plan", onClick = onOpen)
        .semantics {
          // Because the region is polite, TalkBack reads changed text after its current speech,
          // for example when the body switches to the Done or Failed sentence.
          liveRegion = LiveRegionMode.Polite
        },
  ) {
    // The 3dp berry top rule.
    Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(PeldetiaTheme.colors.berry))
    Column(modifier = Modifier.padding(start = 24.dp, top = 18.dp, end = 22.dp, bottom = 14.dp)) {
      // Idle and Sending both fall to the else branch, so the ask stays visible while the check-in
      // is in flight. Only the button label changes then.
      val bodyText =
        when (phase) {
          PeldetiaCheckInPhase.Done -> "Thank you! Your family plan can see you checked in just now."
          PeldetiaCheckInPhase.Failed -> "That check-in didn't go through. Try again in a moment?"
          else -> askText(hoursSinceLast)
        }
      // The narrative layer: an Peldetia-voiced sentence — the reading face.
      Text(
        text = bodyText,
        style = PeldetiaTypography.chatStatus.copy(fontSize = 15.sp, lineHeight = 22.sp),
        color = if (phase == PeldetiaCheckInPhase.Failed) PeldetiaTheme.colors.colorStatusFailed else PeldetiaTheme.colors.cocoaInk,
      )

      // The signature: the handwritten inline-sig `— Peldetia`, marking
      // this card as Peldetia talking.
      Row(
        modifier = Modifier.padding(top = 12.dp).heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The weight makes the signature take the leftover width, which pushes the two buttons to
        // the end of the row.
        Text(
          text = "— Peldetia",
          style = peldetiaScript.copy(fontSize = 20.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
          color = PeldetiaTheme.colors.berry,
          modifier = Modifier.weight(1f),
        )

        // While sending, both buttons stay visible but their clickables are disabled, so taps do
        // nothing.
        if (showActions) {
          // "Later" — a quiet taupe weak button.
          Box(
            modifier =
              Modifier
                .heightIn(min = 40.dp)
                .clickable(enabled = !sending, role = Role.Button, onClick = onLater)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = "Later",
              style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
              color = PeldetiaTheme.colors.taupe,
            )
          }
          // "I'm OK" — the solid berry primary, with a Button role so the
          // check-in action is addressable to TalkBack.
          Box(
            modifier =
              Modifier
                .heightIn(min = 40.dp)
                .background(PeldetiaTheme.colors.berry)
                .clickable(enabled = !sending, role = Role.Button, onClick = onCheckIn)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = if (sending) "Checking in…" else "I'm OK",
              style = PeldetiaTypography.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
              color = PeldetiaTheme.colors.onBerry,
            )
          }
        }
      }
    }
  }
}

/**
 * The closing invitation is added after the when, so every branch ends with it. A null gap means
 * there is no earlier check-in. Gaps below 1 (including 0) read as "time to check in". Exactly 1
 * uses the singular wording.
 */
private fun askText(hoursSinceLast: Long?): String =
  when {
    hoursSinceLast == null -> "Hi! You haven't checked in yet."
    hoursSinceLast < 1 -> "Hi! It's time to check in."
    hoursSinceLast == 1L -> "Hi! It's been an hour since you checked in."
    // From 48 hours on, days come from integer division, which truncates: 71 hours reads as 2 days
    // and 72 as 3. A gap of 47 hours stays in hours.
    hoursSinceLast < 48 -> "Hi! It's been $hoursSinceLast hours since you checked in."
    else -> "Hi! It's been ${hoursSinceLast / 24} days since you checked in."
  } + " Want to let your family plan know you're OK?"
