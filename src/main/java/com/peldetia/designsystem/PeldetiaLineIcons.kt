/*
 * Names the thin outline icons of the light surfaces (tiles, rows, the home stage), one
 * ImageVector each, taken from the outlined Material set. The PascalCase names some screens use
 * point at the same vectors.
 */
package com.peldetia.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/** The outline icon set. */
object PeldetiaLineIcons {
    /**
     * back here is the outlined AutoMirrored arrow, so it flips in right-to-left layouts;
     * PeldetiaIcons.back is its rounded counterpart.
     */
    val back: ImageVector = Icons.AutoMirrored.Outlined.ArrowBack
    val bell: ImageVector = Icons.Outlined.Notifications
    val bolt: ImageVector = Icons.Outlined.Bolt
    val chat: ImageVector = Icons.Outlined.ChatBubbleOutline
    val checkCircle: ImageVector = Icons.Outlined.CheckCircle
    /**
     * chevron is the outlined ChevronRight and is not auto-mirrored, so it keeps pointing right in
     * any layout direction.
     */
    val chevron: ImageVector = Icons.Outlined.ChevronRight
    val edit: ImageVector = Icons.Outlined.Edit
    /**
     * heart is FavoriteBorder, the unfilled outline, which keeps it in the thin-line look of the
     * set.
     */
    val heart: ImageVector = Icons.Outlined.FavoriteBorder
    val info: ImageVector = Icons.Outlined.Info
    val list: ImageVector = Icons.AutoMirrored.Outlined.List
    val lock: ImageVector = Icons.Outlined.Lock
    val mic: ImageVector = Icons.Outlined.Mic
    /**
     * people also backs PeldetiaIcon.Users, and phone backs PeldetiaIcon.Phone, so changing either
     * changes those cells and tiles too.
     */
    val people: ImageVector = Icons.Outlined.People
    val person: ImageVector = Icons.Outlined.Person
    val phone: ImageVector = Icons.Outlined.Phone
    /**
     * pin is LocationOn; PeldetiaIcon.Pin draws this vector, while PeldetiaIcon.MapPin draws the
     * outlined Map glyph instead.
     */
    val pin: ImageVector = Icons.Outlined.LocationOn
    val plus: ImageVector = Icons.Outlined.Add
    val search: ImageVector = Icons.Outlined.Search
    val shield: ImageVector = Icons.Outlined.Shield
    /**
     * sliders is the outlined Tune glyph, the same shape that PeldetiaIcons.settingsGeneral takes
     * from the rounded set.
     */
    val sliders: ImageVector = Icons.Outlined.Tune
    val wave: ImageVector = Icons.Outlined.GraphicEq

    // The same icons under the PascalCase names some screens use.
    @JvmField val People: ImageVector = people
    /**
     * As in PeldetiaIcons, these copies are set while the object initializes, in declaration
     * order, so each must stay below the camelCase val it reads; only People, Phone, Pin and
     * Search have such copies.
     */
    @JvmField val Phone: ImageVector = phone
    @JvmField val Pin: ImageVector = pin
    @JvmField val Search: ImageVector = search
}
