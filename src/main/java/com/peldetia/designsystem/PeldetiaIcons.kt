/*
 * Names every filled icon the screens draw, one ImageVector each, taken from the rounded Material
 * set. A few screens spell the same icons in PascalCase; those names point at the same vectors.
 */
package com.peldetia.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Backpack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Emergency
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardVoice
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.LocalPolice
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MarkChatRead
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PeopleOutline
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Quickreply
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.ShareLocation
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Sos
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The filled icon set. Tab icons come in pairs: the plain name is the outline drawn for an
 * unselected tab, the `…Selected` name the solid one.
 */
object PeldetiaIcons {
    /**
     * Each name is a val set once, when the object is first used, so all screens share the same
     * ImageVector instance; PeldetiaIcons.AddContact below holds this same reference.
     */
    val addContact: ImageVector = Icons.Rounded.PersonAdd
    /**
     * ArrowForward and ArrowBack come from the AutoMirrored set, so in a right-to-left layout the
     * arrow flips to point the way the text reads.
     */
    val arrowForward: ImageVector = Icons.AutoMirrored.Rounded.ArrowForward
    val back: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack
    val callPhone: ImageVector = Icons.Rounded.Call
    /**
     * Tab pair for chat. Both glyphs come from the rounded set: the unselected one is the bubble
     * outline and chatSelected is the solid bubble.
     */
    val chat: ImageVector = Icons.Rounded.ChatBubbleOutline
    val chatSelected: ImageVector = Icons.Rounded.ChatBubble
    val checkInClock: ImageVector = Icons.Rounded.Schedule
    /**
     * ChevronLeft and ChevronRight are not from the AutoMirrored set, so unlike back and
     * arrowForward these two point the same way in any layout direction.
     */
    val chevronBack: ImageVector = Icons.Rounded.ChevronLeft
    val chevronForward: ImageVector = Icons.Rounded.ChevronRight
    /**
     * Tab pair for the circle tab, drawn with the people glyphs: PeopleOutline when unselected,
     * People when selected.
     */
    val circle: ImageVector = Icons.Rounded.PeopleOutline
    val circleSelected: ImageVector = Icons.Rounded.People
    val close: ImageVector = Icons.Rounded.Close
    /**
     * The chat bubble also draws confirmed as the answered tick on a person's message, at 12dp in
     * the confirmed status colour.
     */
    val confirmed: ImageVector = Icons.Rounded.CheckCircle
    val conversationHistory: ImageVector = Icons.Rounded.History
    val deleteData: ImageVector = Icons.Rounded.DeleteOutline
    val editPhoto: ImageVector = Icons.Rounded.PhotoCamera
    val email: ImageVector = Icons.Rounded.Email
    val emergency: ImageVector = Icons.Rounded.Emergency
    val failed: ImageVector = Icons.Rounded.ErrorOutline
    val familyAlert: ImageVector = Icons.Rounded.FamilyRestroom
    val heroLocation: ImageVector = Icons.Rounded.MyLocation
    val heroProfile: ImageVector = Icons.Rounded.AccountCircle
    /**
     * Unlike chat and circle, the home pair takes its unselected glyph from the Outlined Material
     * set, not the rounded one; homeSelected is the solid rounded house.
     */
    val home: ImageVector = Icons.Outlined.Home
    val homeSelected: ImageVector = Icons.Rounded.Home
    val inviteLink: ImageVector = Icons.Rounded.Link
    val keptOnPhone: ImageVector = Icons.Rounded.PhoneAndroid
    val language: ImageVector = Icons.Rounded.Language
    val liveMap: ImageVector = Icons.Rounded.Map
    /**
     * location marks each entry in the nearby-places list under a chat reply, drawn at 16dp in
     * berry.
     */
    val location: ImageVector = Icons.Rounded.LocationOn
    val medical: ImageVector = Icons.Rounded.MedicalServices
    /**
     * mic and microphone are different glyphs (Mic and KeyboardVoice); the PascalCase Mic below
     * copies mic, not microphone.
     */
    val mic: ImageVector = Icons.Rounded.Mic
    val microphone: ImageVector = Icons.Rounded.KeyboardVoice
    val moreOptions: ImageVector = Icons.Rounded.MoreVert
    val password: ImageVector = Icons.Rounded.Password
    val peldetiaPlus: ImageVector = Icons.Rounded.AutoAwesome
    val permissions: ImageVector = Icons.Rounded.Security
    /**
     * personField and phoneField are rounded-set glyphs for form fields; PeldetiaLineIcons has its
     * own outline person and phone for light surfaces.
     */
    val personField: ImageVector = Icons.Rounded.PersonOutline
    val phoneField: ImageVector = Icons.Rounded.Phone
    val pinned: ImageVector = Icons.Rounded.PushPin
    val privacy: ImageVector = Icons.Rounded.Lock
    /**
     * Tab pair for profile. As with home, the unselected glyph comes from the Outlined set and the
     * selected one from the rounded set.
     */
    val profile: ImageVector = Icons.Outlined.Person
    val profileSelected: ImageVector = Icons.Rounded.Person
    val replay: ImageVector = Icons.Rounded.Replay
    val safeMessage: ImageVector = Icons.Rounded.MarkChatRead
    val safetyShield: ImageVector = Icons.Rounded.Shield
    val searchConversations: ImageVector = Icons.Rounded.Search
    val settingsAbout: ImageVector = Icons.Rounded.Info
    val settingsActivity: ImageVector = Icons.Rounded.Timeline
    val settingsCharacter: ImageVector = Icons.Rounded.Face
    /**
     * The settings names each use a distinct rounded glyph; only About, General and Privacy also
     * have PascalCase copies below.
     */
    val settingsGeneral: ImageVector = Icons.Rounded.Tune
    val settingsNotifications: ImageVector = Icons.Rounded.Notifications
    val settingsPrivacy: ImageVector = Icons.Rounded.PrivacyTip
    val settingsVoice: ImageVector = Icons.Rounded.RecordVoiceOver
    val shareLocation: ImageVector = Icons.Rounded.ShareLocation
    val skipForward: ImageVector = Icons.Rounded.SkipNext
    val smartReplies: ImageVector = Icons.Rounded.Quickreply
    val suggestGoBag: ImageVector = Icons.Rounded.Backpack
    val suggestSchool: ImageVector = Icons.Rounded.School
    val suggestSos: ImageVector = Icons.Rounded.Sos
    /**
     * syncedToAccount and waitingToSync are the two cloud states; the chat bubble shows
     * syncedToAccount beside a message saved to the account.
     */
    val syncedToAccount: ImageVector = Icons.Rounded.CloudDone
    /**
     * textChat is the only chat glyph from the AutoMirrored set, so it mirrors in right-to-left
     * layouts while chat and chatSelected do not.
     */
    val textChat: ImageVector = Icons.AutoMirrored.Rounded.Chat
    val voiceWave: ImageVector = Icons.Rounded.GraphicEq
    val waitingToSync: ImageVector = Icons.Rounded.CloudUpload

    /** One icon per kind of incident, for places and alerts that name one. */
    val incidentType: Map<PeldetiaIncidentType, ImageVector> = mapOf(
        PeldetiaIncidentType.MEDICAL to Icons.Rounded.LocalHospital,
        PeldetiaIncidentType.POLICE to Icons.Rounded.LocalPolice,
        PeldetiaIncidentType.FIRE to Icons.Rounded.LocalFireDepartment,
    )

    // The same icons under the PascalCase names some screens use.
    @JvmField val AddContact: ImageVector = addContact
    @JvmField val CallPhone: ImageVector = callPhone
    @JvmField val ChevronForward: ImageVector = chevronForward
    @JvmField val Close: ImageVector = close
    @JvmField val Confirmed: ImageVector = confirmed
    @JvmField val ConversationHistory: ImageVector = conversationHistory
    @JvmField val DeleteData: ImageVector = deleteData
    /**
     * Mic points at the rounded Mic glyph, the same one as mic; the KeyboardVoice glyph has no
     * PascalCase name.
     */
    @JvmField val Mic: ImageVector = mic
    @JvmField val MoreOptions: ImageVector = moreOptions
    /**
     * Profile copies profile, so it is the outlined unselected tab glyph, not profileSelected.
     */
    @JvmField val PersonField: ImageVector = personField
    @JvmField val Privacy: ImageVector = privacy
    @JvmField val Profile: ImageVector = profile
    @JvmField val SettingsAbout: ImageVector = settingsAbout
    /**
     * Only these fifteen icons have PascalCase names; all the rest can be reached only through
     * their camelCase names.
     */
    @JvmField val SettingsGeneral: ImageVector = settingsGeneral
    @JvmField val SettingsPrivacy: ImageVector = settingsPrivacy
}
