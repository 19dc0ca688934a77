/*
 * Shows the email confirmation step and moves the user on once the address is confirmed. It sends
 * a verification link once on first open when asked, polls the auth repository while the screen is
 * resumed, and calls onVerified the first time a check reports success. Compose state ties this
 * together: a saved flag guards the one-time send, a countdown gates the resend button, and the
 * checking and verified flags stop polls from overlapping and the callback from firing twice.
 * Sending, ticking and polling run as coroutines bound to the composition or lifecycle, and the
 * layout reads the same state to choose its labels and enabled state.
 */
package com.peldetia.feature.onboarding

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaRoomHero
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gap between polls: the loop checks right away and then every 4 seconds (at 0s, 4s, 8s, and so
 * on) for as long as the screen stays resumed.
 */
private const val RECHECK_EVERY_MILLIS = 4_000L
/**
 * Length of the resend lock. The countdown effect lowers it by one each second, so 60 reaches 0
 * after about a minute.
 */
private const val RESEND_COOLDOWN_SECONDS = 60

/**
 * "Confirm your email" — the step after an email sign-up.
 *
 * Waits here until the inbox link is confirmed. While the screen is visible it quietly
 * re-checks every few seconds (and again whenever the app returns to the foreground),
 * so tapping the link in another app carries the user on without them having to come
 * back and press anything.
 */
@Composable
fun VerifyEmailScreen(
    authRepository: AuthRepository,
    sendOnOpen: Boolean,
    onVerified: () -> Unit,
    onUseDifferentAccount: () -> Unit,
    onEmergencyCall: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Read on every recomposition; a null email becomes empty, and the body text then falls back
    // to "your inbox".
    val email = authRepository.currentUserEmail().orEmpty()
    // Null hides the status line. Only send results and a failed first send set it.
    var status by remember { mutableStateOf<String?>(null) }
    // Set while a refresh is in flight so that a resume-triggered check and a timed check cannot
    // both hit the repository at once.
    var checking by remember { mutableStateOf(false) }
    // Sending the link on open must happen exactly once, also across recreation.
    var sentOnOpen by rememberSaveable { mutableStateOf(false) }
    // Seconds until "Send the email again" is available.
    var resendWaitSeconds by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs in the composition's scope, so a send still in flight is cancelled if the screen leaves
    // composition. Setting the cooldown afterwards restarts the countdown effect and disables the
    // button.
    fun send() {
        scope.launch {
            authRepository.sendEmailVerification()
                .onSuccess { status = "We sent a new link to $email." }
                .onFailure {
                    status =
                        "We couldn't send another email just now. Please wait a minute and try again."
                }
            // Start the cooldown whether or not this send worked.
            resendWaitSeconds = RESEND_COOLDOWN_SECONDS
        }
    }

    // Re-check while the screen is on: poll on a cadence and on the return to the
    // foreground (LifecycleResumeEffect re-runs on resume). The *first* confirmed check
    // wins — onVerified is called exactly once.
    var verified by remember { mutableStateOf(false) }
    // Returns at once if a check is already running or success has been seen, so polling that
    // continues after verification does no further work.
    suspend fun checkVerified() {
        if (checking || verified) return
        checking = true
        val confirmed =
            try {
                authRepository.refreshEmailVerified()
            } finally {
                checking = false
            }
        // Writes the state and calls onVerified on the main thread; immediate skips a redispatch
        // when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            if (confirmed) {
                // Set before onVerified so that any later check returns early and the callback
                // runs only once.
                verified = true
                onVerified()
            }
        }
    }

    // Send the verification link when this screen opens after a sign-up.
    LaunchedEffect(Unit) {
        // sentOnOpen is set before the suspend call, so a recreation during the send does not send
        // a second email. A successful send leaves status null.
        if (sendOnOpen && !sentOnOpen) {
            sentOnOpen = true
            authRepository.sendEmailVerification().onFailure {
                status =
                    "We couldn't send the email just now. Check your connection, then tap \"Send the email again\"."
            }
            // Locks resend for the full cooldown whether or not the first send worked.
            resendWaitSeconds = RESEND_COOLDOWN_SECONDS
        }
    }

    // Tick the resend cooldown down once a second.
    LaunchedEffect(resendWaitSeconds) {
        if (resendWaitSeconds > 0) {
            delay(1_000)
            resendWaitSeconds -= 1
        }
    }

    // Starts a polling loop on every resume. Its first iteration checks right away, so coming back
    // from the mail app triggers a check without waiting 4 seconds.
    LifecycleResumeEffect(Unit) {
        val job =
            scope.launch {
                while (true) {
                    checkVerified()
                    delay(RECHECK_EVERY_MILLIS)
                }
            }
        // Stops the loop on pause or disposal. This keeps polling to the resumed state and makes
        // sure each resume runs only one loop.
        onPauseOrDispose { job.cancel() }
    }

    // The content lambda stacks the hero, the instruction card, the optional status line and the
    // actions.
    OnboardingPage(
        onUseDifferentAccount,
        modifier,
        false,
    ) {
        PeldetiaRoomHero(
            modifier = Modifier.padding(top = PeldetiaSpacing.xs),
            height = 196.dp,
        ) {
            // The pulsing dot shown inside the hero while confirmation is awaited.
            BreathingDot()
        }

        OnboardingCard(modifier = Modifier.padding(top = PeldetiaSpacing.md)) {
            Column {
                Text(
                    text = "Confirm your email",
                    style =
                        PeldetiaTypography.settingsTitle.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 22.sp,
                            lineHeight = 30.sp,
                        ),
                    color = PeldetiaTheme.colors.cocoa,
                )
                Text(
                    text =
                        buildString {
                            append("We sent a link to ")
                            // Falls back to a generic phrase when the email is blank, including
                            // when the repository returned null.
                            append(email.ifBlank { "your inbox" })
                            append(". Opening it confirms your address, and Peldetia carries you on in. The link expires in an hour, and you can always send another.")
                        },
                    style =
                        PeldetiaTypography.body.copy(
                            fontSize = 15.sp,
                            lineHeight = 23.sp,
                        ),
                    color = PeldetiaTheme.colors.taupe,
                    modifier = Modifier.padding(top = PeldetiaSpacing.xxs),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier
                            .padding(top = PeldetiaSpacing.md)
                            .fillMaxWidth()
                            .clip(PeldetiaShapes.input)
                            .background(PeldetiaTheme.colors.shell.copy(alpha = 0.9f))
                            .border(
                                BorderStroke(1.dp, PeldetiaTheme.colors.shellEdge),
                                PeldetiaShapes.input,
                            )
                            .padding(horizontal = PeldetiaSpacing.md, vertical = PeldetiaSpacing.sm),
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(PeldetiaTheme.colors.berry),
                    )
                    // Switches to the confirmed wording once verified is set, which happens just
                    // before onVerified runs.
                    Text(
                        text =
                            if (verified) {
                                "Confirmed. Opening your journal."
                            } else {
                                "Waiting for the confirmation to land."
                            },
                        style =
                            PeldetiaTypography.label.copy(
                                fontWeight = FontWeight.Medium,
                                fontSize = 14.sp,
                                lineHeight = 19.sp,
                            ),
                        color = PeldetiaTheme.colors.cocoa,
                        modifier = Modifier.padding(start = PeldetiaSpacing.sm),
                    )
                }
            }
        }

        // Shown only after a send has set a message.
        status?.let {
            Text(
                text = it,
                style =
                    PeldetiaTypography.chatStatus.copy(
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    ),
                color = PeldetiaTheme.colors.taupe,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = PeldetiaSpacing.md),
            )
        }

        // Resend stays locked until the cooldown ends; the label counts down meanwhile.
        val resendLabel =
            if (resendWaitSeconds > 0) {
                "Send the email again in ${resendWaitSeconds}s"
            } else {
                "Send the email again"
            }
        // Enabled only when the countdown is at zero; tapping calls send, which starts the lock
        // again.
        OnboardingSecondaryButton(
            text = resendLabel,
            enabled = resendWaitSeconds == 0,
            modifier = Modifier.padding(top = PeldetiaSpacing.lg),
            onClick = { send() },
        )
        OnboardingTextLink(
            text = "Use a different account",
            onClick = onUseDifferentAccount,
        )

        // The emergency link appears only when the caller passes a handler.
        if (onEmergencyCall != null) {
            OnboardingEmergencyLink(onClick = onEmergencyCall)
        }
        Spacer(Modifier.height(PeldetiaSpacing.md))
    }
}

/** A gentle in-step indicator that confirmation is being watched for. */
@Composable
private fun BreathingDot() {
    // Drives the dot's opacity from 0.35 to 1 over 1100 ms and back again, so one full pulse takes
    // 2.2 seconds.
    val transition = rememberInfiniteTransition(label = "waiting")
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                tween(durationMillis = 1_100),
                RepeatMode.Reverse,
            ),
        label = "dot",
    )
    Box(
        Modifier
            .size(8.dp)
            .graphicsLayer { this.alpha = alpha }
            .clip(CircleShape)
            .background(PeldetiaTheme.colors.berry),
    )
}
