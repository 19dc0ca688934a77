package com.peldetia.app

import com.peldetia.core.backend.responder.ResponderLinkRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Observes the links of an emergency event and hands each list to a
 * [ResponderLinkCollector].
 */
internal suspend fun collectResponderLinks(
    repository: ResponderLinkRepository,
    emergencyEventId: String,
    ownerDeviceToken: String,
    tracker: ResponderTracker,
    announcedAtFirstRead: Ref.BooleanRef,
    scope: CoroutineScope,
) = repository.observe(emergencyEventId, ownerDeviceToken)
    .collect(ResponderLinkCollector(tracker, announcedAtFirstRead, scope))
