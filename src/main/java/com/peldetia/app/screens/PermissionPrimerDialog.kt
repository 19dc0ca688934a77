/*
 * Shows a dialog that lists three permission reasons before the caller asks Android for them. It
 * requests nothing itself and only reports the user's choice through onContinue or onNotNow. Each
 * reason in PermissionPrimerReasons is drawn by the Reason row inside the dialog's content slot,
 * in a fixed order.
 */
package com.peldetia.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.components.PeldetiaDialogLink
import com.peldetia.designsystem.components.PeldetiaRoomDialog

/**
 * Permission primer that explains what Peldetia asks for and why before Android shows its own permission prompts.
 */
@Composable
fun PermissionPrimerDialog(
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
) {
    // onNotNow is passed twice, as the argument after onContinue and as the "Not now" link, so
    // both routes end in the same callback. The arguments are positional, so their order must
    // match PeldetiaRoomDialog's parameters.
    PeldetiaRoomDialog(
        "Before you need help",
        "Three things I'll ask for",
        "Android asks next. Here's what each one is for.",
        "Continue",
        onContinue,
        onNotNow,
        listOf(
            PeldetiaDialogLink("Not now", onNotNow),
        ),
        R.drawable.peldetia_sitting_happy,
        // The same three permissions, in the same order, that Continue asks for; the heading
        // promises three, so adding or removing one means changing that text too.
        content = PermissionPrimerReasons,
    )
}

@Composable
internal fun Reason(
    icon: ImageVector,
    title: String,
    body: String,
) {
    // The 14dp top padding separates the rows, including the first row from the dialog text above
    // it.
    Row(modifier = Modifier.padding(top = 14.dp)) {
        // With contentDescription set to null, screen readers skip the icon and read only the
        // title and body. The 2dp top padding moves the 20dp icon down toward the title line.
        Icon(imageVector = icon, contentDescription = null, tint = PeldetiaTheme.colors.berry, modifier = Modifier.padding(top = 2.dp).size(20.dp))
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(title, style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold), color = PeldetiaTheme.colors.cocoaInk)
            Text(body, style = PeldetiaTypography.chatStatus.copy(fontSize = 13.5.sp, lineHeight = 19.sp), color = PeldetiaTheme.colors.taupe)
        }
    }
}
