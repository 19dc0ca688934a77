/*
 * Shows the update invitation on Home when the last update check found a newer version. "Later"
 * snoozes it for this session (AppUpdateCheck.snoozed caps a snooze at a day); "Update" opens the
 * download page. The prompt reports whether it is on screen, so later prompts can stay down.
 */
package com.peldetia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.designsystem.components.LocalPeldetiaEmergencyInProgress
import com.peldetia.designsystem.components.PeldetiaUpdateToast

@Composable
fun HomeUpdatePrompt(
    settings: PeldetiaSettings,
    /** True while another prompt is on screen. */
    blocked: Boolean,
    modifier: Modifier = Modifier,
    onVisibleChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val update = remember { settings.knownUpdateOrNull()?.takeIf { AppUpdateCheck.isNewer(it) } }
    var snoozedUntil by remember { mutableLongStateOf(0L) }
    val visible = update != null &&
        !blocked &&
        !LocalPeldetiaEmergencyInProgress.current &&
        !AppUpdateCheck.snoozed(snoozedUntil, System.currentTimeMillis())
    LaunchedEffect(visible) { onVisibleChange(visible) }
    PeldetiaUpdateToast(
        visible = visible,
        versionName = update?.versionName.orEmpty(),
        notes = update?.notes.orEmpty(),
        onUpdate = {
            snoozedUntil = System.currentTimeMillis() + AppUpdateCheck.LATER_MILLIS
            update?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } }
        },
        onLater = { snoozedUntil = System.currentTimeMillis() + AppUpdateCheck.LATER_MILLIS },
        modifier = modifier,
    )
}
