/*
 * The active-emergency screen: a pulsing header with the engine's state, the 911 dialer card, the
 * "I'm safe" and false-alarm actions, the kind of help, the nearest help with call and text
 * buttons, stations on their way, and the safety circle's delivery rows. It reads the engine's
 * snapshot and the caller's flows; every action goes back through the caller's lambdas or the
 * emergency controller.
 */
package com.peldetia.feature.emergencyactive

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.peldetia.app.phoneKey
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.uistate.EmergencyController
import com.peldetia.core.uistate.toPresentation
import com.peldetia.core.voice.VoicePipelinePhase
import com.peldetia.designsystem.PeldetiaAnimatedSwap
import com.peldetia.designsystem.PeldetiaDeliveryState
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import com.peldetia.designsystem.components.LookupFailedCard
import com.peldetia.designsystem.components.LookupFailureReason
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Composable
fun EmergencyActiveScreen(
    emergencyController: EmergencyController,
    memberDeliveryStatus: List<MemberDeliveryStatus>,
    emergencyCompanionPhase: StateFlow<VoicePipelinePhase>,
    onMarkedSafe: () -> Unit,
    onRetryEmergencyCall: () -> Unit,
    emergencyServiceResult: StateFlow<List<EmergencyServiceLookupResult>>,
    nearbyLookupAvailable: Boolean,
    onOpenChat: () -> Unit,
    onCallService: (String) -> Unit,
    onTextService: (String) -> Unit,
    nearbyAlertStates: StateFlow<Map<String, NearbyAlertState>>,
    helpKind: StateFlow<IncidentType?>,
    onChooseHelpKind: (IncidentType) -> Unit,
    responders: StateFlow<List<ResponderView>>,
    userLocation: StateFlow<MapPoint?>,
    onSystemBack: (() -> Unit)?,
    onFalseAlarm: () -> Unit,
    textingAllowed: StateFlow<Boolean>,
    onAllowTexting: () -> Unit,
    onTurnOnLocation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flow is remembered per controller. Calling observeSnapshot on every recomposition would
    // hand collectAsState a new flow each time, which would restart collection from the null
    // initial value.
    val snapshotFlow = remember(emergencyController) { emergencyController.observeSnapshot() }
    // The snapshot stays null until the first emission. The lines below read null as IDLE and as
    // the Idle service flow.
    val snapshot by snapshotFlow.collectAsState(initial = null)
    val phase by emergencyCompanionPhase.collectAsState()
    val services by emergencyServiceResult.collectAsState()
    val alertStates by nearbyAlertStates.collectAsState()
    val kind by helpKind.collectAsState()
    val stations by responders.collectAsState()
    val userPoint by userLocation.collectAsState()
    val texting by textingAllowed.collectAsState()
    // The scope belongs to this composition, so a mark-safe call still running is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // With no snapshot yet, state is IDLE: the header reads "Starting SOS", underway is false, and
    // the safe and false-alarm actions stay hidden.
    val state = snapshot?.state ?: EmergencyState.IDLE
    val underway = state in UNDERWAY
    val serviceFlow = snapshot?.emergencyServiceFlowState ?: EmergencyServiceFlowState.Idle
    // The nearby card's case is chosen once per recomposition from the services found, the
    // engine's search state, the location and whether a lookup is possible.
    val shown = nearbyShown(services, serviceFlow, userPoint, nearbyLookupAvailable)

    Column(
        modifier.fillMaxSize().background(PeldetiaTheme.colors.cream).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The Home link appears only when the caller passes a back action.
        if (onSystemBack != null) {
            Text(
                "Home",
                style = PeldetiaTypography.label,
                color = PeldetiaTheme.colors.berry,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onSystemBack).padding(8.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            PulseDot()
            // The swap is keyed on the label text. DETECTED and CONFIRMED share "SOS is starting",
            // so moving between them does not animate.
            PeldetiaAnimatedSwap(stateLabel(state)) { label ->
                Text(
                    label,
                    style = PeldetiaTypography.headline,
                    color = PeldetiaTheme.colors.cocoaInk,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        // The hero card and the help-kind card animate in and out. The two action rows just below
        // use a plain if, so they appear and vanish at once.
        AnimatedVisibility(underway) { HeroCardContent(onRetryEmergencyCall) }
        if (underway) {
            BerryButton(
                text = "I'm safe",
                subtitle = "Ends the emergency and tells your circle.",
                cta = "I'm safe",
                onClick = { scope.launch { markSafeAndNotify(emergencyController, onMarkedSafe) } },
            )
            SheetRow(PeldetiaIcons.close, "False alarm", "Ends it and tells everyone it was a mistake.", onClick = {
                onFalseAlarm()
                scope.launch { markSafeAndNotify(emergencyController, onMarkedSafe) }
            })
        }
        AnimatedVisibility(underway) { HelpKindCard(kind, onChooseHelpKind) }
        // The when is exhaustive over NearbyShown. Progress is the only case that carries data,
        // which is the engine's flow state.
        when (shown) {
            NearbyShown.NotFound -> LookupFailedCard(LookupFailureReason.SERVICE_NOT_FOUND)
            NearbyShown.NoNumbers -> LookupFailedCard(LookupFailureReason.PHONE_NUMBER_MISSING)
            NearbyShown.Places -> NearbyHelpCard(services, alertStates, onCallService, onTextService)
            NearbyShown.NeedsLocation -> SheetCard {
                SheetRow(PeldetiaIcons.location, "Turn on location", "So I can find the nearest help.", onTurnOnLocation)
            }
            is NearbyShown.Progress -> {
                // The presentation gives the label and a tone, and the tone sets both the card's
                // background and the row's content color.
                val presentation = shown.state.toPresentation()
                SheetCard(color = presentation.tone.containerColor()) {
                    SheetRow(
                        PeldetiaIcons.emergency, presentation.label, "Nearest help: ${presentation.label}",
                        contentColor = presentation.tone.contentColor(),
                    )
                }
            }
        }
        // The station list shows only once at least one station has been alerted.
        if (stations.isNotEmpty()) SheetCard { StationList(stations, userPoint) }
        // The texting prompt stays until textingAllowed emits true.
        if (!texting) {
            SheetCard {
                SheetRow(PeldetiaIcons.safeMessage, "Allow texting", "So I can text your circle and stations.", onAllowTexting)
            }
        }
        SheetCard { SafetyCircleSection(memberDeliveryStatus) }
        // The subtitle follows the companion's phase: any phase other than IDLE reads as
        // listening.
        SheetRow(
            PeldetiaIcons.chat,
            "Talk to Peldetia",
            if (phase == VoicePipelinePhase.IDLE) "Tell me what's happening." else "I'm listening.",
            onOpenChat,
        )
    }
}

/** The engine states of an emergency still under way. */
private val UNDERWAY = setOf(EmergencyState.EMERGENCY_DETECTED, EmergencyState.EMERGENCY_CONFIRMED, EmergencyState.EMERGENCY_ACTIVE)

/**
 * The when is exhaustive over EmergencyState, so a new state fails to compile until it has a label
 * here.
 */
private fun stateLabel(state: EmergencyState): String = when (state) {
    EmergencyState.IDLE -> "Starting SOS"
    EmergencyState.EMERGENCY_DETECTED, EmergencyState.EMERGENCY_CONFIRMED -> "SOS is starting"
    EmergencyState.EMERGENCY_ACTIVE -> "SOS is on"
    EmergencyState.USER_MARKED_SAFE -> "You're marked safe"
    EmergencyState.EMERGENCY_RESOLVED -> "Emergency resolved"
    EmergencyState.CLOSED -> "Emergency closed"
}

/**
 * What the nearby-help card shows: found places (or that none has a number), a finished search
 * with nothing found, a missing location while a lookup is possible, else the search's progress.
 */
private fun nearbyShown(
    services: List<EmergencyServiceLookupResult>,
    flow: EmergencyServiceFlowState,
    userPoint: MapPoint?,
    lookupAvailable: Boolean,
): NearbyShown = when {
    // The order decides the case. Example: places [no number, "911"] gives Places; places all
    // without numbers give NoNumbers even if the search state is NoResults; no places plus
    // NoResults gives NotFound; no places, a lookup available and no location gives NeedsLocation;
    // anything else shows Progress.
    services.any { !it.phoneNumber.isNullOrBlank() } -> NearbyShown.Places
    services.isNotEmpty() -> NearbyShown.NoNumbers
    flow == EmergencyServiceFlowState.NoResults -> NearbyShown.NotFound
    lookupAvailable && userPoint == null -> NearbyShown.NeedsLocation
    else -> NearbyShown.Progress(flow)
}

/** A berry dot that breathes while the screen is shown; it holds still under reduced motion. */
@Composable
internal fun PulseDot() {
    // Under reduced motion the dot stays fully opaque. Otherwise alpha runs from 0.35 to 1 over
    // 900 ms and back, one breath every 1.8 s.
    val alpha = if (rememberIsReduceMotionEnabled()) {
        1f
    } else {
        rememberInfiniteTransition(label = "pulse")
            .animateFloat(0.35f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulseAlpha").value
    }
    // Alpha is applied before clip and background, so it fades the whole circle.
    Box(Modifier.size(14.dp).alpha(alpha).clip(CircleShape).background(PeldetiaTheme.colors.berry))
}

/** The berry card button: a title, a line under it and a call to action. */
@Composable
internal fun BerryButton(text: String, subtitle: String, cta: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(PeldetiaTheme.colors.berry)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = "$cta. $subtitle" }
            .padding(18.dp),
    ) {
        Text(text, style = PeldetiaTypography.chatTitle, color = PeldetiaTheme.colors.onBerry)
        Text(subtitle, style = PeldetiaTypography.chatStatus, color = PeldetiaTheme.colors.onBerry)
    }
}

/** A rounded card for the sheet's sections, white unless a tone gives [color]. */
@Composable
internal fun SheetCard(modifier: Modifier = Modifier, color: Color = PeldetiaTheme.colors.surface, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(color).padding(vertical = 6.dp),
        content = content,
    )
}

/**
 * One row of a sheet card: icon, title and detail; clickable when [onClick] is given, all in
 * [contentColor] on a toned card.
 */
@Composable
internal fun SheetRow(icon: ImageVector, title: String, detail: String?, onClick: (() -> Unit)? = null, contentColor: Color? = null) {
    // The clickable modifier is added before the padding, so the whole padded row is the touch
    // target. A row without onClick gets no click semantics at all.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null description because the title next to it carries the meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = contentColor ?: PeldetiaTheme.colors.berry)
        Column(Modifier.padding(start = 14.dp)) {
            Text(title, style = PeldetiaTypography.label, color = contentColor ?: PeldetiaTheme.colors.cocoaInk)
            // A null detail leaves a single-line row, which is how the empty-circle row is drawn.
            if (detail != null) Text(detail, style = PeldetiaTypography.chatStatus, color = contentColor ?: PeldetiaTheme.colors.taupe)
        }
    }
}

/** Picks the kind of help; the chosen one is filled. */
@Composable
internal fun HelpKindCard(chosen: IncidentType?, onChooseHelpKind: (IncidentType) -> Unit) {
    SheetCard {
        Text("What help do you need?", style = PeldetiaTypography.label, color = PeldetiaTheme.colors.cocoaInk, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each HELP_KINDS entry is destructured into a kind and its label. A null chosen
            // leaves every chip unfilled.
            HELP_KINDS.forEach { (kind, label) ->
                val on = kind == chosen
                Text(
                    label,
                    style = PeldetiaTypography.chatStatus,
                    color = if (on) PeldetiaTheme.colors.onBerry else PeldetiaTheme.colors.cocoaInk,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (on) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.blush)
                        .clickable(role = Role.Button) { onChooseHelpKind(kind) }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** The nearest places with a number: call or text each one, with the state of the text sent. */
@Composable
internal fun NearbyHelpCard(
    services: List<EmergencyServiceLookupResult>,
    alertStates: Map<String, NearbyAlertState>,
    onCallService: (String) -> Unit,
    onTextService: (String) -> Unit,
) {
    SheetCard {
        // This filter uses the same rule as nearbyShown's Places case, so this card is shown only
        // when at least one place survives it.
        services.filter { !it.phoneNumber.isNullOrBlank() }.forEach { place ->
            val phone = place.phoneNumber.orEmpty()
            // Alert states are looked up by phoneKey of the number. With no entry yet, the row
            // shows the distance instead of a texting status.
            val sent = when (alertStates[phoneKey(phone)]) {
                NearbyAlertState.Sending -> "Texting…"
                NearbyAlertState.Sent -> "Texted"
                NearbyAlertState.Failed -> "Text failed"
                NearbyAlertState.NoPermission -> "Texting not allowed"
                // Distance is divided by 1000 and given one decimal place: 1260 meters shows as
                // "1.3 km away".
                null -> "${(place.distanceMeters / 1000).let { "%.1f".format(it) }} km away"
            }
            // A place with no name is shown by its number.
            SheetRow(PeldetiaIcons.emergency, place.name ?: phone, sent)
            // The 52.dp start padding is the row's 16.dp padding, plus the 22.dp icon, plus the
            // 14.dp gap, so Call and Text line up under the place's title.
            Row(Modifier.padding(start = 52.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                SheetAction("Call") { onCallService(phone) }
                SheetAction("Text") { onTextService(phone) }
            }
        }
    }
}

@Composable
private fun SheetAction(text: String, onClick: () -> Unit) {
    Text(
        text,
        style = PeldetiaTypography.label,
        color = PeldetiaTheme.colors.berry,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onClick).padding(6.dp),
    )
}

/** Stations that got the alert: waiting, on their way (with ETA) or arrived. */
@Composable
internal fun StationList(stations: List<ResponderView>, userPoint: MapPoint?) {
    stations.forEach { station ->
        val status = when (station.status) {
            ResponderView.Status.Waiting -> "Alerted"
            ResponderView.Status.Responding ->
                station.etaSeconds?.let { "On the way, about ${(it + 59) / 60} min" } ?: "On the way"
            ResponderView.Status.Arrived -> "Arrived"
        }
        // Every station row gets the unknown-location note while the person's location is null.
        val where = if (userPoint == null) " · your location isn't known yet" else ""
        SheetRow(PeldetiaIcons.liveMap, station.name, "${station.kind}: $status$where")
    }
}

/** The safety circle's people and how far each text got. */
@Composable
internal fun SafetyCircleSection(members: List<MemberDeliveryStatus>) {
    Text("Your safety circle", style = PeldetiaTypography.label, color = PeldetiaTheme.colors.cocoaInk, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
    // An empty circle gets one placeholder row, and the loop below then draws nothing.
    if (members.isEmpty()) SheetRow(PeldetiaIcons.circle, "No one in your circle yet", null)
    members.forEach { member ->
        val detail = member.channelStatuses.joinToString(" · ") { "${it.channelLabel}: ${it.state.label()}" }
        SheetRow(PeldetiaIcons.circle, member.memberName, detail)
    }
}

/**
 * CONFIRMED is worded as "Delivered" and FAILED as "Not sent".
 */
private fun PeldetiaDeliveryState.label(): String = when (this) {
    PeldetiaDeliveryState.PENDING -> "Sending"
    PeldetiaDeliveryState.SENT -> "Sent"
    PeldetiaDeliveryState.CONFIRMED -> "Delivered"
    PeldetiaDeliveryState.FAILED -> "Not sent"
}
