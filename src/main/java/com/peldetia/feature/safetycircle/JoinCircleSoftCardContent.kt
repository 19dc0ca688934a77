/*
 * Draws the body of a card, inside a column, that offers to join another person's Safety Circle
 * through an invite code. The card owns no state. It reads four MutableState holders supplied by
 * its caller (loading, joinedHousehold, problem and joining) and shows exactly one branch on each
 * recomposition. The join button writes the result of joinWithInvite back into those holders from
 * a coroutine on the given scope. That write recomposes the card into its joined branch or its
 * problem branch.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.core.backend.household.JoinResult
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The card's states, in the order it checks them: still resolving the invite →
 * joined (one forward path: open the circle) → a problem message (such as a failed
 * join) → the join offer itself.
 */
internal class JoinCircleSoftCardContent(
    val from: String,
    val onOpenCircle: (String) -> Unit,
    val userId: String?,
    val displayName: String?,
    val onSignIn: () -> Unit,
    val scope: CoroutineScope,
    val repository: SafetyCircleRepository?,
    val code: String,
    val loading: MutableState<Boolean>,
    val joinedHousehold: MutableState<String?>,
    val problem: MutableState<String?>,
    val joining: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Loading is checked first, so while it is true any joined household or problem already
        // set stays hidden.
        if (loading.value) {
            Text(
                text = "Opening the invite…",
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.settingsRow,
            )
        } else if (joinedHousehold.value != null) {
            Text(
                text =
                    "$from can now see when you check in. " +
                        "To be texted in an emergency, ask them to add you to Family & Friends.",
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.body.copy(fontSize = 15.sp, lineHeight = 21.sp),
            )
            Spacer(Modifier.height(14.dp))
            // The remembered click handler reads joinedHousehold when it is tapped, not when it is
            // composed. Keying it only on onOpenCircle therefore still opens the household that is
            // current at the time of the tap.
            PillButton(
                label = "Open the circle",
                modifier = Modifier.fillMaxWidth(),
                secondary = true,
                onClick =
                    remember(
                        onOpenCircle,
                    ) { { onOpenCircle(joinedHousehold.value!!) } },
            )
        } else if (problem.value != null) {
            // The message is shown as given, for example the message from JoinResult.Failed. This
            // branch has no button, so the card stays here while problem is non-null and
            // joinedHousehold is null.
            Text(
                text = problem.value!!,
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.body.copy(fontSize = 15.sp, lineHeight = 21.sp),
            )
        } else {
            Text(
                text =
                    "Join $from's Safety Circle on Peldetia. " +
                        "You can tell each other you're OK with one tap. " +
                        "To be texted in an emergency, ask them to add you to Family & Friends.",
                color = PeldetiaTheme.colors.cocoaInk,
                style = PeldetiaTypography.body.copy(fontSize = 15.sp, lineHeight = 21.sp),
            )
            // A non-null userId means the viewer is signed in. The preview line falls back to
            // "yourself", while the join request itself sends "Member".
            if (userId != null) {
                Text(
                    text = "You'll join as ${displayName ?: "yourself"}.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = PeldetiaTheme.colors.taupe,
                    style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp),
                )
            }
            Spacer(Modifier.height(14.dp))
            // A signed-out viewer only sees the sign-in button, so joinWithInvite is never reached
            // without a userId.
            if (userId == null) {
                PillButton(
                    label = "Sign in to join",
                    modifier = Modifier.fillMaxWidth(),
                    secondary = true,
                    onClick = onSignIn,
                )
            } else {
                // The button is disabled and shows its loading state while joining is true, so
                // repeated taps cannot start a second join.
                PillButton(
                    label = if (joining.value) "Joining…" else "Join $from's circle",
                    modifier = Modifier.fillMaxWidth().testTag("joinCircle"),
                    enabled = !joining.value,
                    loading = joining.value,
                ) {
                    // Setting joining before the launch disables the button on the next
                    // recomposition, before the request finishes.
                    joining.value = true
                    scope.launch {
                        // The repository must be non-null on this path, because the !! throws
                        // otherwise. Joined stores the household id, which switches the card to
                        // its joined branch. Failed stores the message, which switches it to the
                        // problem branch.
                        when (
                            val result =
                                repository!!.joinWithInvite(
                                    code,
                                    userId,
                                    displayName ?: "Member",
                                )
                        ) {
                            is JoinResult.Joined -> joinedHousehold.value = result.householdId
                            is JoinResult.Failed -> problem.value = result.message
                        }
                        // Joining is cleared after either outcome, so the branch that is now shown
                        // no longer reports a join in progress.
                        joining.value = false
                    }
                }
            }
        }
    }
}
