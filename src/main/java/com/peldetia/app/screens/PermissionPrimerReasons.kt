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
        image = PeldetiaIcons.chat,
        title = "Texts",
        detail = "So I can text your Family & Friends where you are, from your own number.",
    )
    Reason(
        image = PeldetiaIcons.settingsNotifications,
        title = "Notifications",
        detail = "So I can keep an emergency going and tell you when a station answers.",
    )
    Reason(
        image = PeldetiaIcons.mic,
        title = "Microphone",
        detail = "So I can hear you when you talk to me. Nothing is recorded.",
    )
}
