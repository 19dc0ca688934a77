/*
 * The page an invite link opens. It reads the invite behind the code to name who is inviting, then
 * lets a signed-in person join that circle; a signed-out person is sent to log in first. The card
 * itself is JoinCircleSoftCardContent, fed from the state held here.
 */
package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldetia.core.backend.household.SafetyCircleRepository
import com.peldetia.designsystem.components.PeldetiaSoftCard
import com.peldetia.designsystem.components.PeldetiaStatusBarScrim

/**
 * Join from an invite. [rawCode] may be the code or the whole link; [uid] is null unless the
 * account is ready. [onGoHomeAfterJoin] gets the joined household id.
 */
@Composable
fun JoinCircleScreen(
    rawCode: String,
    repository: SafetyCircleRepository?,
    uid: String?,
    displayName: String?,
    onLoginInstead: () -> Unit,
    onGoHomeAfterJoin: (String) -> Unit,
    onLeaveInviteFlow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A whole link such as https://circle.example/join/<code> keeps only its last path part.
    val code = rawCode.trim().substringAfterLast('/')
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val joinedHousehold = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val joining = remember { mutableStateOf(false) }
    val from = remember { mutableStateOf("Someone") }

    // The invite names who sent it; a missing one ends on the problem line instead of the offer.
    LaunchedEffect(code, repository) {
        val result = repository?.let { repo -> runCatching { repo.getInvite(code) } }
        val invite = result?.getOrNull()
        if (result?.isFailure == true) {
            problem.value = "Couldn't load this invite. Check your connection and try again."
        } else if (invite == null) {
            problem.value = "This invite link doesn't work. Ask for a new one."
        } else {
            invite.ownerName?.takeIf { it.isNotBlank() }?.let { from.value = it }
        }
        loading.value = false
    }

    val scroll = rememberScrollState()
    CirclePageBackdrop(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(scroll)) {
            CircleTitle("You're invited", "Join a Safety Circle on Peldetia.", onLeaveInviteFlow, eyebrow = "INVITE")
            PeldetiaSoftCard(Modifier.padding(16.dp)) {
                JoinCircleSoftCardContent(
                    from.value, onGoHomeAfterJoin, uid, displayName, onLoginInstead, scope, repository, code,
                    loading, joinedHousehold, problem, joining,
                )(this)
            }
        }
        PeldetiaStatusBarScrim(scroll)
    }
}
