package com.peldetia.feature.safetycircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.peldetia.designsystem.PeldetiaIcons

@Composable
internal fun ColumnScope.CheckInReminderRows(
    checkInReminderHours: Int,
    safeMessage: String?,
    choosingReminder: MutableState<Boolean>,
    editingMessage: MutableState<Boolean>,
) {
    RefRow(
        icon = PeldetiaIcons.checkInClock,
        title = "Check-in reminder",
        meta = reminderLabel(checkInReminderHours),
        onClick = { choosingReminder.value = true },
    )
    RefDivider()
    // A null message shows the default prompt. Any other text is wrapped in quotes, so On my way
    // is shown as "On my way".
    RefRow(
        icon = PeldetiaIcons.safeMessage,
        title = "\"I'm safe\" message",
        meta = if (safeMessage == null) "Peldetia's own words. Tap to write yours." else "\"$safeMessage\"",
        onClick = { editingMessage.value = true },
    )
}
