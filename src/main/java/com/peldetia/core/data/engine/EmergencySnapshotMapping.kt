/*
 * Maps an engine snapshot to the one stored snapshot row and back. Each state is stored by its
 * enum name, so reading a row gives back the same snapshot that was written.
 */
package com.peldetia.core.data.engine

import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import com.peldetia.core.emergencyengine.EmergencyCompanionState
import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.EmergencyState
import com.peldetia.core.emergencyengine.FamilyAlertFlowState
import com.peldetia.core.emergencyengine.LocationFlowState
import com.peldetia.core.emergencyengine.Unified911FlowState

/**
 * The snapshot carries neither the event id nor a timestamp, so the caller supplies both, and each
 * of the six states is stored as its enum name. The id keeps its default of 0, the single row's
 * id, so every entity built here addresses the same row.
 */
internal fun EmergencySnapshot.toEntity(
    emergencyEventId: String?,
    updatedAtEpochMillis: Long,
): EmergencyStateSnapshotEntity = EmergencyStateSnapshotEntity(
    emergencyEventId = emergencyEventId,
    mainState = state.name,
    locationFlowState = locationFlowState.name,
    unified911FlowState = unified911FlowState.name,
    emergencyServiceFlowState = emergencyServiceFlowState.name,
    familyAlertFlowState = familyAlertFlowState.name,
    companionState = companionState.name,
    lastUpdatedAtEpochMillis = updatedAtEpochMillis,
)

/**
 * Each column goes back through its enum's valueOf, which throws IllegalArgumentException for a
 * name matching no constant, for example a state stored under a since-renamed constant. The event
 * id and timestamp are not part of the snapshot and are dropped.
 */
internal fun EmergencyStateSnapshotEntity.toSnapshot(): EmergencySnapshot = EmergencySnapshot(
    state = EmergencyState.valueOf(mainState),
    locationFlowState = LocationFlowState.valueOf(locationFlowState),
    unified911FlowState = Unified911FlowState.valueOf(unified911FlowState),
    emergencyServiceFlowState = EmergencyServiceFlowState.valueOf(emergencyServiceFlowState),
    familyAlertFlowState = FamilyAlertFlowState.valueOf(familyAlertFlowState),
    companionState = EmergencyCompanionState.valueOf(companionState),
)
