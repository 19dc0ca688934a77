/*
 * Builds the emergency SMS body from an incident type, an optional first name and the live
 * location link. The coordinates are added only when both are present.
 *
 * Runs one emergency's responder links: start() resets all per-emergency state and then launches
 * two coroutines. One is a watch that collects link snapshots from the repository. The other is a
 * loop that re-reads the phone's fix and writes it onto the links. alertStations texts each
 * station a personal link, one round at a time, and waits on the started flag that start() sets.
 * Each snapshot goes through publish(), which rebuilds the responders flow from the links and
 * cached road routes; refreshRoutes fills that cache and writes ETAs back onto the links. stop()
 * wipes the shared maps, and close() hands back the remote close for the caller to run.
 */
package com.peldetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.peldetia.core.backend.responder.ResponderLink
import com.peldetia.core.backend.responder.ResponderLinkRepository
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.location.GeoCoordinates
import com.peldetia.core.permissions.PermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.places.PlacesCategory
import com.peldetia.core.places.RouteEstimate
import com.peldetia.core.places.RouteSchedule
import com.peldetia.core.places.RouteSource
import com.peldetia.feature.emergencyactive.MapPoint
import com.peldetia.feature.emergencyactive.ResponderView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The SMS text sent to a station: what the emergency is, who needs help, the
 * coordinates when both [latitude] and [longitude] are known, and the live
 * location [link].
 */
fun stationLinkText(
    incident: IncidentType?,
    firstName: String?,
    link: String,
    latitude: Double? = null,
    longitude: Double? = null,
): String {
    // A null or unlisted incident falls back to plain help.
    val need = when (incident) {
        IncidentType.FIRE -> "a fire"
        IncidentType.POLICE -> "police help"
        IncidentType.MEDICAL -> "medical help"
        IncidentType.RESCUE -> "rescue"
        else -> "help"
    }
    val who = firstName ?: "Someone"
    // FIRE reads as a report: a null name with FIRE gives "Someone is reporting a fire."
    val verb = if (incident == IncidentType.FIRE) "is reporting" else "needs"
    // The coordinates spelled out, for when the link does not open.
    val where = if (latitude != null && longitude != null) {
        " At ${coordinate(latitude)},${coordinate(longitude)}."
    } else ""
    return "EMERGENCY, automatic text from the Peldetia app. " +
        "$who $verb $need.$where Please call back this number. " +
        "Live location: $link"
}

/**
 * Owns one emergency's responder tracking. It has two jobs:
 *
 *  1. **Alert** stations, each with a personal responder link.
 *  2. **Track** those links, publishing each responder's live position and
 *     republishing the victim's own location onto the links.
 */
class ResponderTracker(
    private val context: Context,
    private val repository: ResponderLinkRepository?,
    private val alerter: NearbyStationAlerter,
    private val permissionChecker: PermissionChecker,
    /** The phone's current fix, or null. The tracker re-reads it every
     * refresh. */
    private val currentLocation: suspend () -> GeoCoordinates?,
    /** Drives the road route (ETA + traffic + path) to a responder.
     * Null = no routing. */
    private val routeSource: RouteSource? = null,
    /** True when the phone is in a low-power mode: refresh less often. */
    private val lowBattery: () -> Boolean = { false },
) {
    // Rebuilt wholesale by publish() from links plus cached routes; stop() empties it.
    private val _responders = MutableStateFlow<List<ResponderView>>(emptyList())
    val responders: StateFlow<List<ResponderView>> = _responders.asStateFlow()

    // Seeded from the alert fix when nothing is known yet, then overwritten by each successful
    // location-loop read; stop() resets it to null, which also makes refreshRoutes return early.
    private val _userLocation = MutableStateFlow<GeoCoordinates?>(null)
    val userLocation: StateFlow<GeoCoordinates?> = _userLocation.asStateFlow()

    // Set true by start() and false by stop(); alert rounds wait for it to become true, and treat
    // a true-to-false flip during a round as a close.
    private val started = MutableStateFlow(false)

    /** The event status the links were closed with, if close() ran. */
    private var closedWith: String? = null

    // Read once at the start of each alert round; while it is null (before start() or after
    // stop()) no links are created and stations get the plain emergency text.
    private var eventId: String? = null

    // Unlike eventId, stop() leaves this set; start() overwrites it, and close() reads it before
    // stopping for the live-location revoke.
    private var ownerId: String? = null

    /** First name only, for the station link text. */
    internal var ownerFirstName: String? = null

    // Fresh per start() and shared by every station link of the emergency as the live-location
    // key; stop() clears it, so a late loop tick or alert round writes no location.
    internal var locationToken: String? = null

    /** Set once the live-location reservation for this emergency went
     * through (or timed out). */
    private var liveLocationReserved = false

    /** Set once the caller's fix was published for this emergency (or the
     * write timed out). */
    private var liveLocationPublished = false

    // Cancelled and nulled by stop(); start() always calls stop() first, so at most one watch and
    // one location loop run per tracker.
    private var watch: Job? = null
    private var locationLoop: Job? = null

    // Latest snapshot from the repository watch; the location loop, refreshRoutes, publish and
    // onStationResponding read it, and close() captures its tokens for the remote close.
    internal var links: List<ResponderLink> = emptyList()

    /** Number each linked station was texted on, keyed by link token. */
    private val destinations = mutableMapOf<String, String>()

    /** Stations texted this emergency, keyed by the station key; the value is
     * the number texted. */
    private val texted = mutableMapOf<String, String>()

    /** Responses already announced on the victim's phone, link token to
     * status, so each one fires once. */
    internal val announced = mutableMapOf<String, String>()

    /** Road routes per responder token. */
    private val routes = mutableMapOf<String, RouteEstimate>()

    /** The responder/person pair and time each cached route was computed for. */
    private val routeInputs = mutableMapOf<String, RouteSchedule.LastRoute>()

    /** Tokens with a route request in flight, so a refresh tick never starts
     * a second request for the same responder. */
    private val routing = mutableSetOf<String>()

    /** When each token's route last came back successfully. */
    private val routeAt = mutableMapOf<String, Long>()

    /** ETAs last written to a station's link per token (minutes + the distance
     * the route covered). A rewrite happens only when the minute changed, the
     * road distance moved more than ~100 m, or 60 s passed. */
    private val etaWritten = mutableMapOf<String, EtaWrite>()

    /** Serializes alert rounds so two never interleave. */
    private val alerting = Mutex()

    // Last ETA written per token, kept so refreshRoutes can skip writes that would not change what
    // the station sees.
    private data class EtaWrite(val minutes: Long?, val meters: Double?, val atMillis: Long)

    companion object {
        private const val CHANNEL_ID = "peldetia_responders"
        // Upper bound on how long an alert round waits for start(); after it, alerts go out even
        // with no running watch.
        private const val START_WAIT_MILLIS = 8_000L

        private const val LOCATION_REFRESH_MILLIS = 10_000L // a station is responding
        private const val LOCATION_REFRESH_WAITING_MILLIS = 30_000L // nothing responding yet
        // ETA write churn bounds (see [etaWritten]).
        private const val ETA_REWRITE_METERS = 100.0
        // Even an unchanged ETA is rewritten once this long has passed: a write at 0 s followed by
        // an identical route at 61 s is written again.
        private const val ETA_REWRITE_MILLIS = 60_000L

        // Each best-effort write is bounded so a stalled call can't wedge the loop.
        private const val WRITE_TIMEOUT_MILLIS = 4_000L

        // How long an ETA may survive failed route recomputes before it's dropped.
        private const val STALE_ROUTE_MILLIS = 90_000L

        // Status used by closeEarlier, and by an aborted alert round when no close() status is
        // recorded.
        private const val CLOSED_STATUS = "CLOSED"

        /** Peldetia's signature berry, for the notification accent. */
        private const val PELDETIA_BERRY = 0xFF8E3B46.toInt()

        /** Origin for responder tracking links. */
        const val LINK_BASE = "https://responder-links.example/r/"

        /** The responder tracking URL for a token. */
        fun linkFor(token: String): String = LINK_BASE + token

        /** Display label for the station's kind. */
        fun kindLabel(kind: String): String = when (kind) {
            "POLICE" -> "police"
            "FIRE" -> "fire station"
            "MEDICAL" -> "hospital"
            else -> "emergency service"
        }

        /** Titles carry reassurance ("says they're coming"), never fact claims
         * (facts live in the body, worded honestly). */
        private fun kindTitle(kind: String): String = when (kind) {
            "POLICE" -> "Police"
            "FIRE" -> "The fire station"
            "MEDICAL" -> "The hospital"
            else -> "Help"
        }

        /** Maps a resolved nearby station to its kind; "OTHER" when the
         * category is unknown. */
        fun kindOf(category: PlacesCategory?): String = when (category) {
            // The kind strings returned here are what kindLabel, kindTitle and demoStations match
            // on; a null category maps to OTHER.
            PlacesCategory.POLICE -> "POLICE"
            PlacesCategory.FIRE_STATION -> "FIRE"
            PlacesCategory.HOSPITAL -> "MEDICAL"
            null -> "OTHER"
        }

        /** Pure: which resolved stations can be texted (have a phone number),
         * mapped to alert targets. Without [testNumber] only Philippine mobile
         * numbers qualify; with it, every station is texted to [testNumber]
         * instead of its own number. */
        fun stationsFrom(
            results: List<EmergencyServiceLookupResult>,
            testNumber: String?,
        ): List<StationToAlert> =
            results.mapNotNull { result ->
                val phone = result.phoneNumber ?: return@mapNotNull null
                // A station without a phone number is always dropped; with a test number every
                // numbered station is kept, so two numbered stations give two targets, both texted
                // to the test number.
                if (testNumber == null && !isPhilippineMobile(phone)) return@mapNotNull null
                // The name falls back to the address and then a fixed label; the destination is
                // the test number when given, else the station's own phone.
                StationToAlert(
                    phone,
                    result.name ?: result.address ?: "Nearby station",
                    kindOf(result.category),
                    testNumber ?: phone,
                )
            }

        // Keeps only digits and '+' before matching the Philippine mobile shapes.
        fun isPhilippineMobile(number: String): Boolean {
            // Spaces, dashes and brackets are stripped, so a number written with separators is
            // matched on its digits alone; a leading '+' is kept.
            val normalized = number.filter { c -> c.isDigit() || c == '+' }
            // Accepts 09, +639 or 639 followed by exactly nine more digits; any other length or
            // prefix, including landlines, fails.
            return normalized.matches(Regex("^(09\\d{9}|\\+639\\d{9}|639\\d{9})$"))
        }

        /** Debug demo: fixed stations for the chosen preset — one of each kind by
         * default, or only the matching kind for a specific service. All texted
         * to [testNumber]. */
        fun demoStations(incident: IncidentType?, testNumber: String): List<StationToAlert> {
            val all =
                listOf(
                    StationToAlert("demo-police", "Demo Police Station", "POLICE", testNumber),
                    StationToAlert("demo-fire", "Demo Fire Station", "FIRE", testNumber),
                    StationToAlert("demo-hospital", "Demo Hospital", "MEDICAL", testNumber),
                )
            // A null or unmatched incident returns all three demo stations.
            return when (incident) {
                IncidentType.POLICE -> all.filter { it.kind == "POLICE" }
                IncidentType.FIRE -> all.filter { it.kind == "FIRE" }
                IncidentType.MEDICAL -> all.filter { it.kind == "MEDICAL" }
                else -> all
            }
        }
    }

    /** Requests road routes for responding stations whose schedule is due,
     * then writes the resulting ETA onto their link. */
    internal fun refreshRoutes(scope: CoroutineScope) {
        // Nothing to route without a route source or a known victim fix; responder positions come
        // from the latest links snapshot.
        val source = routeSource ?: return
        val user = _userLocation.value ?: return
        // Converted to the places module's coordinate type, which RouteSource and RouteSchedule
        // take.
        val person = com.peldetia.core.places.GeoCoordinates(user.latitude, user.longitude)
        val now = System.currentTimeMillis()
        for (link in links) {
            // A link that is no longer responding loses its cached route, so publish() stops
            // showing an ETA for it.
            if (link.status != "RESPONDING") {
                routes.remove(link.token)
                continue
            }
            // Responding links without a reported position are skipped until a position arrives in
            // a later snapshot.
            val latitude = link.responderLatitude ?: continue
            val longitude = link.responderLongitude ?: continue
            val responder = com.peldetia.core.places.GeoCoordinates(latitude, longitude)
            // The in-flight set blocks a duplicate request when both the watch and the location
            // loop call this; RouteSchedule decides from the last inputs whether a new route is
            // due.
            if (link.token in routing ||
                !RouteSchedule.isDue(routeInputs[link.token], responder, person, now)
            ) {
                continue
            }
            routing.add(link.token)
            // Recorded before the request runs, so a failing request still counts for the schedule
            // and is not retried on every tick.
            routeInputs[link.token] = RouteSchedule.LastRoute(responder, person, now)
            scope.launch {
                // Any failure of the route call becomes null instead of ending the coroutine.
                val estimate = runCatching { source.route(responder, person) }.getOrNull()
                routing.remove(link.token)
                val at = System.currentTimeMillis()
                if (estimate != null) {
                    routes[link.token] = estimate
                    routeAt[link.token] = at
                } else if (at - (routeAt[link.token] ?: 0L) > STALE_ROUTE_MILLIS) {
                    routes.remove(link.token)
                }
                // Publishing before the ETA check lets the screen update even when the remote
                // write below is skipped.
                publish()
                val route = routes[link.token]
                // Rounds seconds up to whole minutes: 61 s gives (61 + 59) / 60 = 2, 0 s gives 0,
                // and no route gives null.
                val minutes = route?.let { (it.durationSeconds + 59) / 60 }
                val last = etaWritten[link.token]
                // The write is skipped only when the minute is the same, the road distance moved
                // at most 100 m (missing distances count as 0) and at most 60 s passed. Example: a
                // last write of 5 min at 2,000 m, then 5 min at 2,080 m 30 s later, is skipped;
                // 2,150 m is written.
                if (last != null && last.minutes == minutes &&
                    !(abs((last.meters ?: 0.0) - (route?.distanceMeters ?: 0.0)) > ETA_REWRITE_METERS) &&
                    at - last.atMillis <= ETA_REWRITE_MILLIS
                ) {
                    return@launch
                }
                // Recorded before the remote write, whose result is not checked; a dropped route
                // is written as null fields.
                etaWritten[link.token] = EtaWrite(minutes, route?.distanceMeters, at)
                repository?.setEta(
                    link.token,
                    route?.durationSeconds,
                    route?.distanceMeters,
                    route?.liveTraffic ?: false,
                    route?.encodedPath,
                )
            }
        }
    }

    /** Starts watching [eventId] for responder responses and publishing the
     * victim's own location onto the links. */
    fun start(
        scope: CoroutineScope,
        eventId: String,
        ownerId: String?,
        ownerName: String?,
    ) {
        // Fresh emergency — drop the previous one's state before re-arming.
        stop()
        // Cleared so a close status from an earlier emergency does not mark this emergency's
        // aborted links.
        closedWith = null
        this.eventId = eventId
        this.ownerId = ownerId
        // Keeps only the first whitespace-separated word: "  First Last " gives "First"; a blank
        // name trims to an empty word and becomes null.
        this.ownerFirstName = ownerName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotEmpty() }
        this.locationToken = ResponderLinkRepository.newToken()
        // Releases any alert round that is waiting for the start.
        started.value = true

        val repository = this.repository
        // Without a repository or owner only the started flag is set; no watch or location loop
        // runs, so responders stays empty.
        if (repository == null || ownerId == null) return
        // Local to this watch, so every start() begins again with a silent first emission.
        val firstEmission = Ref.BooleanRef().apply { element = true }
        watch =
            scope.launch {
                collectResponderLinks(repository, eventId, ownerId, this@ResponderTracker, firstEmission, scope)
            }
        locationLoop =
            scope.launch {
                while (true) {
                    // A throwing location provider counts as no fix, and the last known location
                    // stays published.
                    val current = runCatching { currentLocation() }.getOrNull()
                    if (current != null) {
                        _userLocation.value = current
                        val token = locationToken
                        // Live location is written only once at least one link exists, bounded by
                        // the write timeout; the result is ignored.
                        if (token != null && links.isNotEmpty()) {
                            withTimeoutOrNull(WRITE_TIMEOUT_MILLIS) {
                                publishFix(repository, token, ownerId, current)
                            }
                        }
                    }
                    refreshRoutes(scope)
                    // Example: with a responding station the wait is 10 s, otherwise 30 s; in
                    // low-power mode these become 20 s or 60 s.
                    var wait =
                        if (links.any { it.status == "RESPONDING" }) {
                            LOCATION_REFRESH_MILLIS
                        } else {
                            LOCATION_REFRESH_WAITING_MILLIS
                        }
                    if (lowBattery()) wait *= 2
                    delay(wait)
                }
            }
    }

    /** Alerts [stations] for [incident] with personal responder links, one
     * round at a time. */
    suspend fun alertStations(
        stations: List<StationToAlert>,
        incident: IncidentType?,
        fix: GeoCoordinates?,
    ) {
        // The mutex is held for the whole round, so a second call waits until the first has
        // handled every station.
        alerting.withLock { alertStationsOneAtATime(stations, incident, fix) }
    }

    private suspend fun alertStationsOneAtATime(
        stations: List<StationToAlert>,
        incident: IncidentType?,
        fix: GeoCoordinates?,
    ) {
        // Give the watch a moment to start so a fast station response is caught;
        // alert anyway if it doesn't start in time.
        if (fix != null && _userLocation.value == null) _userLocation.value = fix
        withTimeoutOrNull(START_WAIT_MILLIS) { started.first { it } }
        // Once started, a close() during this round aborts the rest of it.
        val startedAtAlert = started.value
        // Captured once, so every link created in this round uses the same event and owner even if
        // start() runs again.
        val stationEventId = eventId
        val stationOwnerId = ownerId
        val repo = repository
        for (station in stations) {
            // Stops are checked only when the round began after start(); a round that timed out
            // waiting never aborts.
            if (startedAtAlert && !started.value) return
            // Already alerted this session; never text the same station twice.
            if (alerter.states.value.containsKey(station.key)) continue
            val token = ResponderLinkRepository.newToken()
            // One live-location grant serves every station link for this emergency.
            if (!liveLocationReserved && stationEventId != null && stationOwnerId != null && repo != null) {
                val locToken = locationToken
                if (locToken != null) {
                    val reserved = withTimeoutOrNull(WRITE_TIMEOUT_MILLIS) {
                        alertStationsReserveLocation(repo, locToken, stationOwnerId)
                    }
                    // A timeout counts as reserved and is not retried; only a returned failure
                    // leaves the flag clear, so the next station tries again.
                    liveLocationReserved = reserved?.isSuccess ?: true
                }
            }
            var linked = false
            if (stationEventId != null && stationOwnerId != null && repo != null) {
                val outcome = withTimeoutOrNull(WRITE_TIMEOUT_MILLIS) {
                    alertStationsCreateLink(repo, token, stationEventId, stationOwnerId, this@ResponderTracker, station, incident, fix)
                }
                // A timed-out create counts as linked.
                linked = outcome?.isSuccess ?: true
            }
            // A close() that landed during the create closes the just-made link right away, then
            // ends the round without texting.
            if (startedAtAlert && !started.value) {
                if (linked && repo != null) {
                    repo.close(listOf(token), closedWith ?: CLOSED_STATUS)
                }
                return
            }
            // The link is committed, so the caller's fix goes out now.
            if (linked && repo != null && stationOwnerId != null && fix != null && !liveLocationPublished) {
                val locToken = locationToken
                if (locToken != null) {
                    val published = withTimeoutOrNull(WRITE_TIMEOUT_MILLIS) {
                        alertStationsPublishLocation(repo, locToken, stationOwnerId, fix)
                    }
                    // As with the reservation, a timeout counts as published, while a returned
                    // failure lets the next linked station retry.
                    liveLocationPublished = published?.isSuccess ?: true
                }
            }
            // Linked stations get text built with their tracking URL and the owner's first name;
            // unlinked ones get text built only from the incident and the fix.
            val text =
                if (linked) {
                    // Only linked stations are recorded here, which is what lets
                    // onStationResponding later text them updates.
                    destinations[token] = station.destination
                    stationLinkText(incident, ownerFirstName, linkFor(token), fix?.latitude, fix?.longitude)
                } else {
                    emergencyTextFor(incident, fix?.latitude, fix?.longitude)
                }
            alerter.alertTo(station.key, station.destination, text)
            // Recorded even if sending fails; textAllClear filters on the alerter's state.
            texted[station.key] = station.destination
        }
    }

    /** Texts the all-clear to stations whose alert was sent or is sending. */
    fun textAllClear(ownerName: String?, falseAlarm: Boolean = false) {
        // Same first-word rule as start(), falling back to the name stored at start() and then a
        // generic label.
        val name = ownerName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotEmpty() }
            ?: ownerFirstName
            ?: "The person"
        texted.forEach { (key, destination) ->
            val state = alerter.states.value[key]
            // Stations whose alert failed or never began are skipped.
            if (state != NearbyAlertState.Sent && state != NearbyAlertState.Sending) return@forEach
            // The "safe:" prefix gives the all-clear its own alerter key, distinct from the
            // station's key.
            alerter.alertTo(
                "safe:$key",
                destination,
                if (falseAlarm) {
                    "Update from Peldetia: this was a false alarm. $name pressed SOS by mistake and is OK. No help is needed."
                } else {
                    "Update from Peldetia: $name says they are safe now. No help is needed for this emergency."
                },
            )
        }
        // Cleared so a second call sends nothing.
        texted.clear()
    }

    /** Stops the watch and returns the remote close of the event's links
     * (marked with [eventStatus]) for the caller to run. */
    fun close(eventStatus: String): suspend () -> Unit {
        // Recorded before stop(), so an alert round aborted by this close marks its new link with
        // the same status.
        closedWith = eventStatus
        // Tokens and owner are captured before stop() wipes them; the returned lambda uses only
        // these copies.
        val tokens = links.map { it.token }
        val locToken = locationToken
        val closingOwner = ownerId
        stop()
        // Nothing remote happens until the caller invokes this; invoking it twice repeats the
        // close and the revoke.
        return { closeResponders(repository, locToken, closingOwner, tokens, eventStatus) }
    }

    /** Closes the links of an earlier event. */
    suspend fun closeEarlier(eventId: String, ownerId: String) {
        val repo = repository ?: return
        // Takes one snapshot of the earlier event's links instead of watching them.
        val earlierLinks = repo.observe(eventId, ownerId).first()
        if (earlierLinks.isEmpty()) return
        // Waits for the close and every live-location close, which run concurrently; a failure
        // in one cancels the others and is rethrown.
        coroutineScope { closeEarlierLinks(this, earlierLinks, repo, ownerId) }
    }

    /** Drops the watch and links without marking them closed. */
    private fun stop() {
        // The started flag drops first, so a running alert round sees the stop at its next check.
        started.value = false
        eventId = null
        locationToken = null
        liveLocationPublished = false
        liveLocationReserved = false
        etaWritten.clear()
        watch?.cancel()
        locationLoop?.cancel()
        watch = null
        locationLoop = null
        links = emptyList()
        destinations.clear()
        texted.clear()
        announced.clear()
        routes.clear()
        routeInputs.clear()
        routing.clear()
        routeAt.clear()
        _responders.value = emptyList()
        _userLocation.value = null
    }

    /** Tells the other stations who else is coming, and texts the stations
     * that haven't responded yet about the new responder. */
    internal fun onStationResponding(scope: CoroutineScope, responding: ResponderLink) {
        val kind = kindLabel(responding.stationKind)
        // Every link past SENT counts as coming, including the responding one; each link then
        // excludes itself from its own list.
        val coming = links.filter { it.status != "SENT" }
        // The remote writes run in a coroutine so the watch collector is not held up; every link,
        // not only responding ones, receives its list.
        scope.launch {
            for (link in links) {
                val repo = repository ?: continue
                repo.setOthersResponding(
                    link.token,
                    coming
                        .filter { it.token != link.token }
                        .map { "${it.stationName} (${kindLabel(it.stationKind)})" },
                )
            }
        }
        // Only stations still at SENT with a recorded destination are texted; the key combines
        // both tokens, so each pair has its own key.
        for (link in links.filter { it.status == "SENT" }) {
            val destination = destinations[link.token] ?: continue
            alerter.alertTo(
                "update:${responding.token}:${link.token}",
                destination,
                "Update from Peldetia: ${responding.stationName} ($kind) tapped that they are responding. " +
                    "Peldetia can't confirm this, so please still respond: ${linkFor(link.token)}",
            )
        }
    }

    // Any status other than RESPONDING or ARRIVED shows as waiting; the route fields are null,
    // false or empty when no route is cached.
    internal fun publish() {
        _responders.value =
            links.map { link ->
                ResponderView(
                    link.stationName,
                    link.stationKind,
                    when (link.status) {
                        "RESPONDING" -> ResponderView.Status.Responding
                        "ARRIVED" -> ResponderView.Status.Arrived
                        else -> ResponderView.Status.Waiting
                    },
                    link.responderLatitude,
                    link.responderLongitude,
                    link.responderAtMillis,
                    routes[link.token]?.durationSeconds,
                    routes[link.token]?.distanceMeters,
                    routes[link.token]?.liveTraffic ?: false,
                    (routes[link.token]?.path ?: emptyList()).map { MapPoint(it.latitude, it.longitude) },
                )
            }
    }

    internal fun notify(link: ResponderLink) {
        // Without notification permission the announcement is dropped, although it already counts
        // as announced.
        if (permissionChecker.currentState("android.permission.POST_NOTIFICATIONS") != PermissionState.Granted) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only on first use; later calls reuse it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID, "Station updates", NotificationManager.IMPORTANCE_HIGH)
            channel.description =
                "When a police station, fire station or hospital taps that they are responding to your emergency."
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)
        }
        val open =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
                ?.let {
                    // Using the token's hash as the request code keeps one PendingIntent per
                    // responder; FLAG_UPDATE_CURRENT refreshes a matching one.
                    PendingIntent.getActivity(
                        context,
                        link.token.hashCode(),
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
        val arrived = link.status == "ARRIVED"
        val title =
            if (arrived) {
                "${kindTitle(link.stationKind)} says they've arrived"
            } else {
                "${kindTitle(link.stationKind)} says they're coming"
            }
        val body =
            if (arrived) {
                "${link.stationName} tapped We've arrived. Peldetia can't confirm this. Call 911 if help isn't with you."
            } else {
                "${link.stationName} tapped We're responding. Peldetia can't confirm this. Keep calling 911 until help is with you."
            }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        if (open != null) builder.setContentIntent(open)
        // Private visibility with a public version means a secure lock screen shows only the
        // generic title.
        val notification =
            builder
                .setSmallIcon(com.peldetia.core.notifications.R.drawable.ic_stat_peldetia)
                .setColor(PELDETIA_BERRY)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(com.peldetia.core.notifications.R.drawable.ic_stat_peldetia)
                        .setContentTitle("Peldetia: an update on your emergency")
                        .build(),
                )
                .setAutoCancel(true)
                .build()
        // The same token hash is the notification id, so that station's ARRIVED replaces its
        // RESPONDING notification; a failure to post is swallowed.
        runCatching { manager.notify(link.token.hashCode(), notification) }
    }
}
