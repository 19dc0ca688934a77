/*
 * Renders a row of equal-width options for adding someone: picking a phone contact through the
 * system picker, focusing the manual number field, and, when a repository is supplied, making and
 * sharing an invite link. Results reach the caller only through the passed MutableStates.
 * messageState holds error text. invitingState marks an invite request in flight and swaps that
 * button's label.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.PeldetiaIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AddContactOptions(
    pickContact: ManagedActivityResultLauncher<Intent, ActivityResult>,
    circleRepository: SafetyCircleRepository?,
    scope: CoroutineScope,
    userId: String,
    onOpenPeldetiaPlus: () -> Unit,
    userName: String,
    context: Context,
    messageState: MutableState<String?>,
    numberFocus: FocusRequester,
    invitingState: MutableState<Boolean>,
) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
            WayToAdd(PeldetiaIcons.profile, "Contacts", Modifier.weight(1f)) {
                // Clears any earlier error so that it does not linger while the picker is open.
                messageState.value = null
                pickContact.launch(
                    Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ),
                )
            }
            WayToAdd(PeldetiaIcons.callPhone, "Phone", Modifier.weight(1f)) {
                // Any exception from requestFocus is swallowed, so a tap on this option can never
                // crash the screen.
                runCatching { numberFocus.requestFocus() }
            }
            // With a null repository the invite option is omitted, and the two remaining weighted
            // options split the row.
            circleRepository?.let { repo ->
                WayToAdd(
                    PeldetiaIcons.inviteLink,
                    if (invitingState.value) "Making…" else "Invite link",
                    Modifier.weight(1f),
                ) {
                    // Ignores taps while a request is running, so only one invite coroutine is in
                    // flight at a time.
                    if (!invitingState.value) {
                        invitingState.value = true; scope.launch {
                            runCatching {
                                    val hid = repo.getOrCreateOwnedHousehold(userId)
                                    // Without Peldetia Plus on the household, the caller's upsell
                                    // runs instead, and no link is created.
                                    if (!repo.hasPeldetiaPlus(hid)) onOpenPeldetiaPlus() else {
                                        val slot = repo.createInviteLink(hid, userId, userName)
                                        SafetyCircleShare.shareInvite(
                                            context,
                                            SafetyCircleRepository.inviteLinkFor(slot),
                                            userName,
                                        )
                                    }
                                }
                                .onFailure {
                                    // Any failure in the three repository calls or the share ends
                                    // here.
                                    messageState.value =
                                        "Couldn't make an invite link. Check your connection."
                                }
                            // Runs after both success and failure, so the button is always
                            // re-enabled and its label restored.
                            invitingState.value = false
                        }
                    }
                }
            }
        }
}
