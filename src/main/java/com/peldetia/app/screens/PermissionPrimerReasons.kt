package com.peldetia.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.peldetia.designsystem.PeldetiaIcons

/**
 * Permission primer content: the three capabilities the app asks for, each with a
 * plain-spoken reason.
 */
internal val PermissionPrimerReasons: @Composable ColumnScope.() -> Unit = {
    Reason(
        icon = PeldetiaIcons.chat,
        title = "Texts",
        body = "So I can text your Family & Friends where you are, from your own number.",
    )
    Reason(
        icon = PeldetiaIcons.settingsNotifications,
        title = "Notifications",
        body = "So I can keep an emergency going and tell you when a station answers.",
    )
    Reason(
        icon = PeldetiaIcons.mic,
        title = "Microphone",
        body = "So I can hear you when you talk to me. Nothing is recorded.",
    )
}
