/*
 * Holds two helpers for an alert episode: a battery check that reads the device's charge and
 * charging state, and a wrapper that runs a suspend save on the IO dispatcher and stops it after
 * STORAGE_BUDGET_MS. They share no state.
 *
 * Runs one emergency episode at a time, driven by the controller's state snapshots: when the state
 * becomes active, EpisodeSnapshotCollector records and publishes the event and starts the
 * responder tracker, takes a position fix, texts the user's circle and looks up nearby stations.
 * Four NearbyStationAlerter instances share one SMS budget, and each mirrors its per-number states
 * into the persisted episode log. A failed send restarts a single retry loop, and the radio coming
 * back into service triggers an immediate retry. When the state reaches a finished state,
 * EpisodeEndCollector sends the all-clear to every contact whose alert was sent,
 * closes the responder links and resolves the stored and published event. Nothing reacts to the
 * controller until start is called; construction only builds the alerters and their log
 * collectors.
 */
package com.peldetia.app

import android.content.Context
import android.os.BatteryManager
import com.peldetia.app.screens.settings.PeldetiaSettings
import com.peldetia.core.backend.PeldetiaBackend
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.backend.emergency.EmergencyEventPublisher
import com.peldetia.core.data.engine.DefaultEmergencyController
import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.EmergencyStateMachine
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.IncidentType
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.location.GeoCoordinates
import com.peldetia.core.location.LocationFlowCoordinator
import com.peldetia.core.notifications.NotificationEventRepository
import com.peldetia.core.permissions.PermissionChecker
import com.peldetia.core.permissions.PermissionState
import com.peldetia.core.permissions.locationState
import com.peldetia.core.places.EmergencyServiceFlowCoordinator
import com.peldetia.core.places.EmergencyServiceLookupResult
import com.peldetia.core.places.EmergencyServiceResultReporter
import com.peldetia.core.places.FallbackRouteSource
import com.peldetia.core.places.GooglePlacesDetailsSource
import com.peldetia.core.places.GooglePlacesNearbySearchSource
import com.peldetia.core.places.GoogleRoutesSource
import com.peldetia.core.places.NearbyAlertState
import com.peldetia.core.places.OsrmRouteSource
import com.peldetia.core.places.PacedRouteSource
import com.peldetia.core.places.RouteSource
import com.peldetia.feature.emergencyactive.MapPoint
import com.google.android.gms.location.LocationServices
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The work around an alert episode, kept out of the Activity: the
 * 4-second cap on a save, and the one ambient battery read.
 */

/** The highest charge at which the battery counts as low. */
private const val LOW_BATTERY_PERCENT = 19

/** How long a save may run before it is left behind. */
private const val STORAGE_BUDGET_MS = 4000L

/** True when the phone is on its own battery, nearly spent. A sensor
 *  read of the device, never a network call. Unknown means false. */
fun batteryLow(context: Context): Boolean {
    val battery = context.getSystemService(BatteryManager::class.java) ?: return false
    val percent = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // A negative reading is treated as unknown. At 19 the battery counts as low; at 20 it does
    // not.
    if (percent < 0 || percent > LOW_BATTERY_PERCENT) return false
    return !battery.isCharging
}

/** Run a save off the main thread, and leave in 4 seconds whatever it has
 *  done by then. */
suspend fun writeInBackground(write: suspend () -> Unit) {
    withContext(Dispatchers.IO) {
        // On timeout the write is cancelled and the null result is dropped, so the caller resumes
        // without an error either way.
        withTimeoutOrNull(STORAGE_BUDGET_MS) { write() }
    }
}

/**
 * One emergency episode, from "an emergency is happening" to "it has ended".
 *
 * It alerts the nearest stations and the user's circle, keeps retrying what was
 * not delivered, tells the circle where the user is once a position is known, and
 * sends the all-clear when the episode ends.
 */
class EmergencyEpisode(
    context: Context,
    internal val emergencyController: DefaultEmergencyController,
    internal val authRepository: AuthRepository,
    internal val profileRepository: RoomEmergencyProfileRepository,
    internal val emergencyEventRepository: RoomEmergencyEventRepository,
    backend: PeldetiaBackend,
    internal val settings: PeldetiaSettings,
    private val permissionChecker: PermissionChecker,
    /**
     * Wraps the Play services fused location provider; quietFix and the responder tracker both
     * read positions through it.
     */
    val fusedLocationSource: FusedLocationSource =
        FusedLocationSource(LocationServices.getFusedLocationProviderClient(context.applicationContext)),
) {
    internal var allClearOwed: String? = null
    /**
     * Holds the id returned by beginEpisodeRecord for the running episode, and is set back to null
     * when the episode finishes.
     */
    internal var currentEventId: String? = null
    /**
     * Reset to false each time an episode begins.
     */
    internal var endedStale = false
    /**
     * True from the active transition to the finished transition. The late-location loop and the
     * lookups check it, so they stop once the episode has ended.
     */
    internal var episodeActive = false
    /**
     * Incremented once per episode. Lookups and the late-location loop capture it as a generation
     * and stop when it no longer matches, so work from an ended episode cannot act on a newer one.
     */
    internal var episodeNumber = 0
    /**
     * Set only while an episode is active, through markFalseAlarm, and cleared when the next
     * episode begins.
     */
    internal var falseAlarm = false
    /**
     * Cancelled and cleared when the episode finishes.
     */
    internal var familyAlertWatch: Job? = null
    /**
     * The position taken at episode start or by the late-location loop. It feeds the circle alert
     * text, the station text, the SMS reserve and the station lookup, and is set to null when the
     * episode ends.
     */
    internal var lastEmergencyFix: GeoCoordinates? = null
    /**
     * The coroutine started by keepRetrying; it is checked so that at most one retry loop runs at
     * a time.
     */
    private var retryLoop: Job? = null
    /**
     * Makes start idempotent: its collectors are launched only once.
     */
    private var started = false

    /**
     * The application context is kept instead of the given one, so a long-lived episode does not
     * hold on to an activity.
     */
    private val applicationContext = context.applicationContext

    /** Main-thread scope for the episode's work; one failing job does not cancel the others. */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            EmergencyWorkExceptionHandler(CoroutineExceptionHandler),
    )

    /**
     * Persisted across process restarts. Created before the alerters below: their
     * collectors write to it as soon as they start.
     */
    internal val episodeLog = EpisodeAlertLog(
        applicationContext.getSharedPreferences(EPISODE_LOG_PREFERENCES, Context.MODE_PRIVATE),
    )

    /** The kind of help the user chose in this episode, if any. */
    val chosenHelpKind = MutableStateFlow<IncidentType?>(null)

    /** The current kind of incident; changes are written to the episode log. */
    val incident: EpisodeIncidentType = EpisodeIncidentType(KindChangedListener(episodeLog))

    /**
     * Reports its location flow states to the controller through reportLocationFlow.
     */
    internal val locationCoordinator =
        LocationFlowCoordinator(
            fusedLocationSource,
            permissionChecker,
            LocationFlowDelegate(emergencyController),
        )
    /**
     * Backs both callNearbyService and textNearbyService.
     */
    private val nearbyServiceContact = IntentNearbyServiceContactAction(applicationContext)

    /** SMS budget shared by all alerters. */
    private val smsBudget = SmsBudget(
        applicationContext.getSharedPreferences(SMS_BUDGET_PREFERENCES, Context.MODE_PRIVATE),
    )

    /** What the nearest stations were sent, and what came back. */
    val nearbyStationAlerter =
        NearbyStationAlerter(
            applicationContext,
            permissionChecker,
            smsBudget = smsBudget,
            reservedSmsParts = { circleReserve() },
        )
            .also { alerter ->
                scope.launch { alerter.states.collect(StationsSentCollector(this@EmergencyEpisode)) }
            }

    /** What the user's own circle was sent, and what came back. */
    val circleAlerter = NearbyStationAlerter(applicationContext, permissionChecker, smsBudget = smsBudget)
        .also { alerter -> scope.launch { alerter.states.collect(CircleSentCollector(this@EmergencyEpisode)) } }

    /** The all-clear to the people who were told the emergency had started. */
    internal val circleAllClear = NearbyStationAlerter(applicationContext, permissionChecker, smsBudget = smsBudget)
        .also { alerter -> scope.launch { alerter.states.collect(AllClearDeliveredCollector(this@EmergencyEpisode)) } }

    /** Where they are, to the people who were told the emergency had started — once, when the fix lands. */
    internal val circleLocationUpdate = NearbyStationAlerter(
        applicationContext,
        permissionChecker,
        smsBudget = smsBudget,
        reservedSmsParts = { circleReserve() },
    ).also { alerter -> scope.launch { alerter.states.collect(CircleLocatedCollector(this@EmergencyEpisode)) } }

    /** The circle contacts that have a phone number, as loaded when the circle was alerted. */
    val circleContacts = MutableStateFlow<List<EmergencyContact>>(emptyList())

    /** Calls a nearby service. */
    val callNearbyService: (String) -> Unit = { number -> nearbyServiceContact.call(number) }

    /** Texts a nearby service the kind of emergency and the last known position. */
    val textNearbyService: (String) -> Unit = { number ->
        nearbyServiceContact.text(
            number,
            emergencyTextFor(
                incident.current,
                lastEmergencyFix?.latitude,
                lastEmergencyFix?.longitude,
            ),
        )
    }

    /** The nearest emergency services found by the last lookup. */
    val emergencyServiceResult = MutableStateFlow<List<EmergencyServiceLookupResult>>(emptyList())

    /** Null when no Places key is configured. */
    val emergencyServiceCoordinator: EmergencyServiceFlowCoordinator? =
        ""
            .ifBlank { null }
            ?.let { apiKey ->
                EmergencyServiceFlowCoordinator(
                    nearbySearchSource = GooglePlacesNearbySearchSource(apiKey),
                    detailsSource = GooglePlacesDetailsSource(apiKey),
                    reporter = EmergencyServiceFlowDelegate(emergencyController),
                    resultReporter = object : EmergencyServiceResultReporter {
                        // Stores each lookup's results in emergencyServiceResult. lookUpAndAlert
                        // reads that value right after coordinator.run returns, so the stations it
                        // alerts come from the latest lookup.
                        override suspend fun reportEmergencyServiceResult(
                            results: List<EmergencyServiceLookupResult>,
                        ) {
                            emergencyServiceResult.value = results
                        }
                    },
                )
            }

    /** Where the responders are coming from, and what each of them has said. */
    val responderTracker: ResponderTracker = ResponderTracker(
        context = applicationContext,
        repository = (backend as? PeldetiaBackend.Available)?.responderLinkRepository,
        alerter = nearbyStationAlerter,
        permissionChecker = permissionChecker,
        currentLocation = {
            // A fresh fix when one can be had, otherwise the last known one.
            if (permissionChecker.locationState() != PermissionState.Granted) {
                // Without granted location permission, the tracker gets no position at all.
                null
            } else {
                // The battery state is passed with the current-location request; when that request
                // yields null, the last known location is used instead.
                fusedLocationSource.getCurrentLocation(batteryLow = batteryLow(applicationContext))
                    ?: fusedLocationSource.getLastKnownLocation()
            }
        },
        routeSource = PacedRouteSource(
            delegate = FallbackRouteSource(
                listOf<RouteSource>(
                    GoogleRoutesSource(apiKey = ""),
                    OsrmRouteSource(userAgent = "Peldetia/0.8.7 (com.peldetia.app)"),
                ),
            ),
        ),
        lowBattery = { batteryLow(applicationContext) },
    )

    /** Where to draw the user on the helper's map. */
    val responderUserPoint: StateFlow<MapPoint?> =
        responderTracker.userLocation
            .map { fix -> fix?.let { MapPoint(it.latitude, it.longitude) } }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /** Keeps two lookups from running at the same time. */
    private val lookingUp = Mutex()

    /**
     * The generation is captured before waiting on the mutex. For example, a lookup started in
     * episode 3 that is queued behind another lookup finds episodeNumber at 4 once that episode
     * ends and a new one begins, and is skipped. It is also skipped if no episode is active when
     * it gets the lock.
     */
    internal val runNearbyLookup: suspend (IncidentType?) -> Unit = { kind ->
        val generation = episodeNumber
        // A lookup that waited for the lock is dropped if its episode has since ended.
        lookingUp.withLock {
            if (episodeActive && episodeNumber == generation) {
                lookUpAndAlert(kind)
            }
        }
    }

    /** Texts the user's circle, with the position when one is known. */
    internal val alertCircle: suspend (IncidentType?) -> Unit = { kind ->
        val profile = authRepository.currentUserId()?.let { userId ->
            runCatching { profileRepository.getProfile(userId) }.getOrNull()
        }

        val contacts = profile?.contacts.orEmpty().filter { !it.phoneNumber.isNullOrBlank() }
        circleContacts.value = contacts
        circleOwnerName = profile?.name

        if (contacts.isNotEmpty()) {
            // With no signed-in user, a failed profile load, or no contact with a number,
            // circleContacts becomes empty and nothing is sent; circleReserve then reserves zero
            // parts. The fix is read once, so the set of located numbers and the text agree.
            val fix = lastEmergencyFix
            val numbers = contacts.mapNotNull { it.phoneNumber }
            // Contacts newly alerted with a position in the text need no separate location update.
            if (fix != null) {
                // Only numbers with no state yet in circleAlerter are marked as located. Numbers
                // alerted earlier, possibly without a position, stay owed the location update.
                episodeLog.circleLocated(
                    numbers.filter { number -> circleAlerter.states.value[number] == null }.toSet(),
                )
            }
            // All contact numbers are passed in. When no fix is known, null coordinates go into
            // the text.
            circleAlerter.alert(
                numbers,
                emergencyTextForContact(
                    profile?.name,
                    kind,
                    fix?.latitude,
                    fix?.longitude,
                ),
            )
        }
    }

    /**
     * Set by alertCircle from the profile and used in the location, all-clear and reserve texts.
     * It stays null until the circle has been alerted.
     */
    internal var circleOwnerName: String? = null

    /** Sends the position to circle contacts who received the alert but not yet the position. */
    internal val tellWhereTheyAre: (GeoCoordinates) -> Unit = { fix ->
        val delivered = circleAlerter.states.value
            .filterValues { it == NearbyAlertState.Sent }
            .keys
        val waiting = episodeLog.owedTheLocation(delivered)
        if (waiting.isNotEmpty()) {
            // Only numbers whose alert state is Sent are considered, and the episode log narrows
            // them to those still owed the position. For example, A alerted with the position, B
            // Sent without it, and C Failed gives an update for B only. This runs on every
            // circleAlerter state change once a fix exists, and again when the late-location loop
            // gets a fix.
            circleLocationUpdate.alert(
                waiting.toList(),
                locationTextForContact(circleOwnerName, fix.latitude, fix.longitude),
            )
        }
    }

    /** Null when the backend is unavailable. */
    internal val emergencyEventPublisher: EmergencyEventPublisher? =
        (backend as? PeldetiaBackend.Available)?.emergencyEventPublisher

    /** Null when the backend is unavailable. */
    internal val notificationEvents: NotificationEventRepository? =
        (backend as? PeldetiaBackend.Available)?.notificationEventRepository

    /**
     * Returns a fresh UUID as the episode id whatever the outcome of the save or publish. A null
     * kind is stored and published as OTHER. The episode log is begun before either write.
     */
    internal val beginEpisodeRecord: suspend (IncidentType?) -> String = { kind ->
        val userId = authRepository.currentUserId()
        val episodeId = UUID.randomUUID().toString()
        episodeLog.begin(episodeId, kind)
        val incidentType = kind?.name ?: IncidentType.OTHER.name
        val triggeredAt = System.currentTimeMillis()

        // The local record is saved before anything is published; a failed save is ignored.
        if (userId != null) {
            // Skipped when no user is signed in; any save failure is swallowed.
            runCatching {
                emergencyEventRepository.save(
                    EmergencyEventEntity(
                        id = episodeId,
                        userId = userId,
                        incidentType = incidentType,
                        status = "ACTIVE",
                        createdAtEpochMillis = triggeredAt,
                        resolvedAtEpochMillis = null,
                    ),
                )
            }
        }

        val publisher = emergencyEventPublisher
        if (publisher != null && userId != null) {
            // InProgress is reported before the profile read and the publish, so the controller
            // shows the family alert as under way during the wait.
            emergencyController.reportFamilyAlertFlow(FamilyAlertFlowState.InProgress)
            // A failed profile read publishes with a null owner name and does not stop the
            // publish.
            val ownerName = runCatching {
                profileRepository.getProfile(userId)?.name
            }.getOrNull()
            // A bounded wait: a publish that times out counts as delivered, one that fails is reported.
            val outcome = withTimeoutOrNull(BACKEND_WRITE_TIMEOUT_MILLIS) {
                runCatching {
                    EpisodePublishActive(publisher, episodeId, userId, incidentType, triggeredAt, ownerName)().getOrThrow()
                }
            }
            // Nothing is reported on success; the family-alert flow state is left as InProgress.
            if (outcome?.isFailure == true) {
                emergencyController.reportFamilyAlertFlow(FamilyAlertFlowState.DeliveryFailed)
            }
        }
        episodeId
    }

    /** Records the kind of help the user chose and looks up stations for it. */
    val chooseHelpKind: (IncidentType) -> Unit = { type ->
        chosenHelpKind.value = type
        incident.chosen(type)
        scope.launch { HelpKindLookup(this@EmergencyEpisode, type)() }
    }

    /**
     * Help asked for: before an emergency is in progress it is only noted; during one
     * it is taken as the chosen kind unless a kind was already chosen.
     */
    val sosHelpChosen: suspend (IncidentType?) -> Unit = sosHelp@{ type ->
        type ?: return@sosHelp

        // Takes just the current snapshot and does not keep observing.
        val snapshot = emergencyController.observeSnapshot().first()

        // A null snapshot has a null state, which is not in IN_PROGRESS, so it counts as not in
        // progress.
        if (snapshot?.state !in EmergencyStateMachine.IN_PROGRESS) {
            // Before an emergency starts, the kind is only passed to incident.heard; no lookup
            // runs.
            incident.heard(type)
        } else if (chosenHelpKind.value == null) {
            // During an emergency, the first kind chosen wins and starts a station lookup; later
            // SOS choices are ignored.
            chooseHelpKind(type)
        }
    }

    /** Marks the running episode as a false alarm. */
    val markFalseAlarm: () -> Unit = {
        if (episodeActive) falseAlarm = true
    }

    /**
     * Starts as null until the radio reports a state. That null is what retry calls receive before
     * the first report.
     */
    private val inService: StateFlow<Boolean?> =
        radioInService(applicationContext).stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Runs on the episode scope, so a failure is logged by the scope's handler and does not cancel
     * the other jobs.
     */
    internal fun writeInBackground(write: suspend () -> Unit) {
        scope.launch { write() }
    }

    /** Sends the all-clear to the numbers that have not been sent one yet, and remembers it as owed. */
    internal fun sendAllClear(numbers: Collection<String>, message: String) {
        // Any number that already has an all-clear state, even a failed one, is skipped; retrying
        // it is left to the alerter. For example, told {A, B} with A already present sends only to
        // B.
        val owed = numbers.filter { number -> !circleAllClear.states.value.containsKey(number) }.toSet()
        if (owed.isEmpty()) return
        // Written to the persisted log with a timestamp before sending, so resumeOwedAllClear can
        // send it again after a process restart.
        episodeLog.owesAllClear(message, owed, System.currentTimeMillis())
        circleAllClear.alert(owed.toList(), message)
    }

    /** Resumes an owed all-clear, unless it is older than [ALL_CLEAR_RESUME_MILLIS]. */
    internal fun resumeOwedAllClear() {
        val message = episodeLog.allClearMessage ?: return
        // For example, an all-clear owed 20 minutes ago is resent, while one owed 40 minutes ago
        // is dropped from the log, given the 30-minute limit.
        if (System.currentTimeMillis() - episodeLog.allClearSince > ALL_CLEAR_RESUME_MILLIS) {
            episodeLog.forgetAllClear()
            return
        }
        // Resends to every number the log still holds as owed, with the stored message.
        circleAllClear.alert(episodeLog.allClearOwed.toList(), message)
    }

    /** SMS parts still needed for the circle: the alert where not yet sent, and the all-clear. */
    private fun circleReserve(): Int {
        // Duplicate numbers are counted once.
        val numbers = circleContacts.value.mapNotNull { it.phoneNumber }.distinct()
        if (numbers.isEmpty()) return 0
        val alerted = circleAlerter.states.value
        val clearedUp = circleAllClear.states.value
        val alertParts = SmsBudget.partsFor(
            emergencyTextForContact(
                circleOwnerName,
                incident.current,
                lastEmergencyFix?.latitude,
                lastEmergencyFix?.longitude,
            ),
        )
        val allClearParts = SmsBudget.partsFor(safeTextForContact(circleOwnerName, settings.safeMessage.value))
        // Each number needs the alert parts unless its alert is Sent or Sending, plus the
        // all-clear parts unless that is Sent. For example, with an alert of 2 parts and an
        // all-clear of 1: A Sent gives 0+1, B Sending gives 0+1, C Failed gives 2+1, for a total
        // of 5. This total is passed as reservedSmsParts to the station and location-update
        // alerters.
        return numbers.sumOf { number ->
            (if (alerted[number] != NearbyAlertState.Sent && alerted[number] != NearbyAlertState.Sending) alertParts else 0) +
                (if (clearedUp[number] == NearbyAlertState.Sent) 0 else allClearParts)
        }
    }

    /**
     * Reads the coordinator, the fix and the test number once. With a coordinator but no fix, or
     * with neither a coordinator nor a test number, nothing is alerted; the late-location loop
     * does not rerun this lookup.
     */
    private suspend fun lookUpAndAlert(kind: IncidentType?) {
        val coordinator = emergencyServiceCoordinator
        val fix = lastEmergencyFix
        val demoNumber = settings.stationTestNumber.value
        when {
            // With a Places key and a position, the lookup result names the stations.
            coordinator != null && fix != null -> {
                // Converts between the location module's coordinates and the places module's type
                // of the same name.
                coordinator.run(
                    kind,
                    com.peldetia.core.places.GeoCoordinates(fix.latitude, fix.longitude),
                )
                // The test number, when set, is also passed to stationsFrom along with the lookup
                // results.
                responderTracker.alertStations(
                    ResponderTracker.stationsFrom(emergencyServiceResult.value, demoNumber),
                    kind,
                    fix,
                )
            }
            // Without a Places key, a configured test number stands in for the stations.
            coordinator == null && demoNumber != null ->
                responderTracker.alertStations(
                    ResponderTracker.demoStations(kind, demoNumber),
                    kind,
                    fix,
                )
            else -> Unit
        }
    }

    /** A fresh position if permitted, otherwise the last known one. */
    internal suspend fun quietFix(): GeoCoordinates? {
        // Unlike the responder tracker's position request, no battery flag is passed here.
        if (permissionChecker.locationState() != PermissionState.Granted) return null
        return fusedLocationSource.getCurrentLocation() ?: fusedLocationSource.getLastKnownLocation()
    }

    /** Retries every undelivered alert right away. */
    fun retryUndeliveredNow() {
        // Every alerter is retried with the current radio state, which may still be null.
        alerters.forEach { alerter -> alerter.retryDue(inService.value) }
    }

    /** Retries undelivered alerts every [RETRY_TICK_MILLIS] while any retry is pending. */
    internal fun keepRetrying() {
        // The loop checks for pending retries before its first pause and ends when none remain.
        // For example, with one pending retry, every alerter is retried every 5 seconds until
        // nothing is pending. A later state change starts a new loop through the collector in
        // start.
        if (retryLoop?.isActive != true) {
            retryLoop = scope.launch {
                while (alerters.any { alerter -> alerter.hasRetryPending() }) {
                    delay(EmergencyEpisode.RETRY_TICK_MILLIS)
                    alerters.forEach { alerter -> alerter.retryDue(inService.value) }
                }
            }
        }
    }

    /**
     * Launches all collectors on the episode scope; calls after the first do nothing.
     */
    fun start() {
        if (started) return
        started = true
        // Lets the controller finish an activation that a process restart interrupted.
        scope.launch { emergencyController.finishInterruptedActivation() }
        scope.launch {
            // A failed or unpermitted send on any of the four alerters needs a retry, so it
            // restarts the retry loop when that loop is not running.
            merge(*alerters.map { alerter -> alerter.states }.toTypedArray())
                .collect(AlertRetryCollector(this@EmergencyEpisode))
        }
        // Each time the radio comes back into service, undelivered alerts are retried at once.
        scope.launch { inService.collect(RetryUndeliveredCollector(this@EmergencyEpisode)) }
        // Each change in circle delivery, such as an alert becoming Sent, sends an owed all-clear
        // or, during the episode, the position to newly reached contacts once a fix is known.
        scope.launch { circleAlerter.states.collect(SentRecipientsCollector(this@EmergencyEpisode)) }
        scope.launch {
            // Snapshots are compared by state only, so updates within the same state do not
            // re-trigger.
            ActiveSnapshotFilter(
                emergencyController.observeSnapshot()
                    .distinctUntilChanged { old, new -> old?.state == new?.state },
            ).collect(EpisodeSnapshotCollector(this@EmergencyEpisode, this))
        }
        scope.launch {
            // Uses the same state-only comparison as the start collector, filtered to the finished
            // states.
            FinishedSnapshotFilter(
                emergencyController.observeSnapshot()
                    .distinctUntilChanged { old, new -> old?.state == new?.state },
            ).collect(EpisodeEndCollector(this@EmergencyEpisode, this))
        }
    }

    companion object {
        /**
         * The states that end an episode; the finish collector in start reacts to these.
         */
        val EPISODE_FINISHED = setOf(
            EmergencyState.USER_MARKED_SAFE,
            EmergencyState.EMERGENCY_RESOLVED,
            EmergencyState.CLOSED,
        )

        /**
         * Log tag used by the scope's exception handler.
         */
        private const val TAG = "EmergencyEpisode"

        /**
         * Six hours, in milliseconds.
         */
        internal const val RESUME_LIMIT_MILLIS = 6 * 60 * 60 * 1000L

        /** How often undelivered alerts are retried. */
        internal const val RETRY_TICK_MILLIS = 5_000L

        /**
         * Name of the preferences file that holds the SMS budget across restarts; renaming it
         * would lose the stored budget.
         */
        private const val SMS_BUDGET_PREFERENCES = "peldetia_sms_budget"

        /**
         * Name of the preferences file that holds the episode log; renaming it would lose owed
         * all-clears and located contacts.
         */
        private const val EPISODE_LOG_PREFERENCES = "peldetia_episode"

        /** How long an owed all-clear is still resumed. */
        internal const val ALL_CLEAR_RESUME_MILLIS = 30 * 60 * 1000L

        /** How long beginning an episode waits for the backend publish. */
        private const val BACKEND_WRITE_TIMEOUT_MILLIS = 4_000L

        /** How long a position is still asked for after an episode began without one. */
        internal const val LATE_LOCATION_WINDOW_MILLIS = 2 * 60 * 1000L
        /**
         * The pause between late position attempts within [LATE_LOCATION_WINDOW_MILLIS].
         */
        internal const val LATE_LOCATION_RETRY_MILLIS = 10_000L

        /** The pause between late position attempts once that window has passed. */
        internal const val LATE_LOCATION_SLOW_RETRY_MILLIS = 30_000L
    }

    /**
     * A new list is built on each read, in the order station alerts, circle alert, all-clear,
     * location update. The retry loop and merge both use this list.
     */
    private val alerters: List<NearbyStationAlerter>
        get() = listOf(nearbyStationAlerter, circleAlerter, circleAllClear, circleLocationUpdate)
}
