/*
 * Names the outline icons the quick-action cells and feature tiles take, each carrying its vector.
 */
package com.peldetia.designsystem.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.vector.ImageVector
import com.peldetia.designsystem.PeldetiaLineIcons

/** A light-surface icon by name; [vector] is what gets drawn. */
enum class PeldetiaIcon(val vector: ImageVector) {
    Phone(PeldetiaLineIcons.phone),
    Pin(PeldetiaLineIcons.pin),
    MapPin(Icons.Outlined.Map),
    Users(PeldetiaLineIcons.people),
    Clock(Icons.Outlined.Schedule),
    Calendar(Icons.Outlined.CalendarMonth),
}
